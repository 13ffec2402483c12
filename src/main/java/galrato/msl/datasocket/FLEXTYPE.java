/*
 * Holds short codes for flex element types as constants only. Codes in a group share their high
 * byte, and the low byte numbers the members of that group; the codes run from 0x0000 up to
 * 0x0a00, all within the positive range of a short.
 */
package galrato.msl.datasocket;

final class FLEXTYPE {
    /**
     * Zero is the illegal type.
     */
    static final short kFD_FtIllegal = (short) 0x0000;
    static final short kFD_Void = (short) 0x0001;

    static final short kFD_I1 = (short) 0x0100;
    static final short kFD_UI1 = (short) 0x0101;
    static final short kFD_Bool = (short) 0x0102;

    static final short kFD_I2 = (short) 0x0200;
    static final short kFD_UI2 = (short) 0x0201;
    static final short kFD_BoolI2 = (short) 0x0202;

    static final short kFD_I4 = (short) 0x0300;
    static final short kFD_UI4 = (short) 0x0301;
    static final short kFD_R4 = (short) 0x0302;
    static final short kFD_Color = (short) 0x0303;
    static final short kFD_Error = (short) 0x0304;
    static final short kFD_Empty = (short) 0x0305;
    static final short kFD_Null = (short) 0x0306;

    static final short kFD_I8 = (short) 0x0400;
    static final short kFD_UI8 = (short) 0x0401;
    static final short kFD_R8 = (short) 0x0402;
    static final short kFD_C4 = (short) 0x0403;
    static final short kFD_Currency = (short) 0x0404;
    static final short kFD_FileTime = (short) 0x0405;
    static final short kFD_Date = (short) 0x0406;

    static final short kFD_R16 = (short) 0x0500;
    static final short kFD_C8 = (short) 0x0501;
    static final short kFD_GUID = (short) 0x0502;
    static final short kFD_Decimal = (short) 0x0503;

    static final short kFD_C16 = (short) 0x0600;

    /**
     * No constant uses high byte 0x07, and the 0x08, 0x09 and 0x0a groups follow.
     */
    static final short kFD_Array = (short) 0x0800;
    static final short kFD_Cluster = (short) 0x0801;
    static final short kFD_AString = (short) 0x0900;
    static final short kFD_BLOB = (short) 0x0901;
    static final short kFD_FlexData = (short) 0x0902;
    static final short kFD_FlexType = (short) 0x0903;
    static final short kFD_UString = (short) 0x0a00;

}
