package galrato.msl.datasocket;

/**
 * Because the constructor is private, the constants below are the only instances and may be
 * compared with ==.
 */
final class FLEXATTR {
    //    a struct has been set up to perform the same function with
    //    a restricted instantiation

    short GetValue () {
        return m_sValue;
    }

    private FLEXATTR (short sValue) {
        m_sValue = sValue;
    }
    private short m_sValue;
    // The constructor is private; only the instances below exist.
    static final FLEXATTR kFD_AtIllegal = new FLEXATTR ( (short) 0x0000);
    static final FLEXATTR kFD_Reserved1 = new FLEXATTR ( (short) 0x0001);
    static final FLEXATTR kFD_AtUserNamed = new FLEXATTR ( (short) 0x0002);
    static final FLEXATTR kFD_AtName = new FLEXATTR ( (short) 0x0003);
    static final FLEXATTR kFD_AtSampleRateStr = new FLEXATTR ( (short) 0x0004);
    static final FLEXATTR kFD_AtTypeID = new FLEXATTR ( (short) 0x0005);
    static final FLEXATTR kFD_AtValueCaption = new FLEXATTR ( (short) 0x0006);
    static final FLEXATTR kFD_AtTextCodePage = new FLEXATTR ( (short) 0x0007);
    static final FLEXATTR kFD_AtArrayDimType = new FLEXATTR ( (short) 0x0008);

}
