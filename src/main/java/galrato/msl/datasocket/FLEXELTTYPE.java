package galrato.msl.datasocket;

final class FLEXELTTYPE {
    // An enumeration of a small number of known constants,
    // implemented as a final class holding them.

    static final short kFD_FTElt = 0x0000;
    static final short kFD_AttrElt = 0x4000;
    /**
     * The cast is needed because 0x8000 exceeds the short range; the stored value is -32768.
     */
    static final short kFD_Reserved1Elt = (short) 0x8000;

}
