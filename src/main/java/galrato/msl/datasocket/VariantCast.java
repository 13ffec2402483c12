package galrato.msl.datasocket;

import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Allows casting of <code>Variant</code>s to other <code>Variant</code> types.
 * This class is for internal use only and is not meant to be used by
 * programmers.
 */
class VariantCast {

    static DSResourceBundle res = DSResourceBundle.getBundle();
    static final String kInvalidCast = new String(res.getString("Invalid_Cast"));

    /**
     * Layout of a type word: bits 0-15 hold the base type index, bit 16 flags a cluster, and bits
     * 17 and up count dimensions in steps of kONEDIMVALUE. Example: an Object[] of int[] is 2 *
     * 0x20000 + 17 = 0x40011, two dimensions of kIntArrayClass.
     */
    static final int kMAX_BASE_VALUE = 0xFFFF;
    static final int kBASE_VALUE_MASK = 0xFFFF;
    static final int kCLUSTER_TYPE_MASK = 0x10000;
    static final int kONEDIMVALUE = 1 << 17;
    static final int kDIMS_MASK = ~(kONEDIMVALUE - 1); //0xFFFE0000
    /**
     * ValidType rejects any word above this, which caps the dimension count at about 128.
     */
    static final int kMAX_VALID_TYPE = 0x1000000;


	/**
	 * The order here must match the k*Class indices below. GetEmbeddedObjectType returns the first
	 * entry an object is an instance of, so kObjectArrayClass must stay last, because every
	 * reference array (String[], Integer[]) is an Object[].
	 */
	static final Class ValidObjects[] = {
        Byte.class,
        Short.class,
        Integer.class,
        Long.class,
        Float.class,
        Double.class,
        BigDecimal.class,
        Boolean.class,
        InputStream.class,
        Date.class,
        Time.class,
        Timestamp.class,
        String.class,
        Variant.class,
        byte[].class,
        short[].class,
        char[].class,
        int[].class,
        long[].class,
        float[].class,
        double[].class,
        boolean[].class,
        CWFlex.class,
        Object[].class,
    };

    /**
     * The indices here match the k*ArrayClass constants below.
     */
    static final Class ArrayClasses[] = {
        String[].class,
        Date[].class,
        Time[].class,
        Timestamp[].class,
        Boolean[].class,
        CWFlex[].class,
        BigDecimal[].class,
    };

    // Class types
    static final int kStringArrayClass      = 0;
    static final int kDateArrayClass        = 1;
    static final int kTimeArrayClass        = 2;
    static final int kTimestampArrayClass   = 3;
    static final int kBooleanArrayClass     = 4;
    static final int kCWFlexArrayClass      = 5;
    static final int kBigDecimalArrayClass  = 6;

    /**
     * Must equal ArrayClasses.length, because ArrayBaseType loops up to this value.
     */
    static final int kMaxArrayType          = 7;

    static final int kByteClass         = 0;
    static final int kShortClass        = 1;
    static final int kIntegerClass      = 2;
    static final int kLongClass         = 3;
    static final int kFloatClass        = 4;
    static final int kDoubleClass       = 5;
    static final int kBigDecimalClass   = 6;
    static final int kBooleanClass      = 7;
    static final int kInputStreamClass  = 8;
    static final int kDateClass         = 9;
    static final int kTimeClass         = 10;
    static final int kTimestampClass    = 11;
    static final int kStringClass       = 12;
    static final int kVariantClass      = 13;
    static final int kByteArrayClass    = 14;
    static final int kShortArrayClass   = 15;
    static final int kCharArrayClass    = 16;
    static final int kIntArrayClass     = 17;
    static final int kLongArrayClass    = 18;
    static final int kFloatArrayClass   = 19;
    static final int kDoubleArrayClass  = 20;
    static final int kBoolArrayClass    = 21;
    static final int kCWFlexClass       = 22;
    static final int kObjectArrayClass  = 23;
    static final int kNull = -1;

    /**
     * kObjectArrayClass lies above this, so ValidType rejects it as a base type.
     */
    static final int kMaxBaseType = kCWFlexClass;
    /**
     * Must equal ValidObjects.length, because GetEmbeddedObjectType loops up to this value.
     */
    static final int kNumTypes = kObjectArrayClass+1;

    static final int kInvalidType = 0xFFFF;

    static final int kMinNumericScalar = kByteClass;
    static final int kMaxNumericScalar = kDoubleClass;
    static final int kMinNumericVector = kByteArrayClass;
    static final int kMaxNumericVector = kDoubleArrayClass;

    private static String kBooleanTrueString = new String("true");
    private static String kBooleanFalseString = new String("false");

    /**
     * These are compared with equals, so only the text matters, not the object identity.
     */
    private static String[] kTrueStringVals = {                                                   new String("true"),
                                               new String("True"),    new String("TRUE"),
                                               new String("yes"),     new String("Yes"),     new String("YES"),
                                               new String("on"),      new String("On"),      new String("ON"),
                                               new String("y"),       new String("Y")      };


    private static String[] kFalseStringVals = {                                                   new String("false"),
                                               new String("False"),   new String("FALSE"),
                                               new String("no"),      new String("NO"),      new String("No"),
                                               new String("off"),     new String("Off"),     new String("OFF"),
                                               new String("n"),       new String("N")     };

    /**
     * Casts <code>FromVariant</code> to <code>toType</code> and returns
     * the <code>Variant</code>.
     * @param <code>FromVariant</code> The <code>Variant</code> to cast.
     * @param <code>toType</code> The type to cast the <code>Variant</code> to.
     * @return returnVal The <code>Variant</code> cast to the
     * parameter type
     * @exception DSInvalidCastException Thrown when an invalid cast is attempted.
     *
     */
	static Variant CastVariant(Variant FromVariant, int toType) throws DSDataException {

        // Either check failing throws before any value is read from the Variant. kInvalidType,
        // returned for unknown content, exceeds kMaxBaseType and fails here.
        if (! ValidType(toType) || ! ValidType(GetVariantType(FromVariant))) {
            throw new DSInvalidCastException(kInvalidCast);
        }
        // Types are compared with their dimension bits, while toType is used as a plain base index
        // below. So a one-dimensional source such as a byte array (kByteArrayClass | kONEDIMVALUE)
        // never matches here and goes on to be cast.
        int fromType = GetVariantType(FromVariant);

        // Determine if Casting is really necessary
        if (fromType == toType) {
            return FromVariant;
        }

        if (fromType != kInvalidType) {
            // Only scalars and one-dimensional arrays are cast. A dimension field of two or more,
            // such as 0x40011, is rejected here.
            if ((fromType & kDIMS_MASK) > kONEDIMVALUE) {
                throw new DSInvalidCastException(kInvalidCast);
            }
        } else {
            throw new DSInvalidCastException(kInvalidCast);
        }

		// Strip the dimension bits so the range checks below see only the base index.
		fromType = fromType & kBASE_VALUE_MASK;

        // Go get the parameter, cast to an Object
        Object fromValue = GetValueAsObject(FromVariant);

        // If fromType and toType are Numeric

        if ((IsNumeric(fromType)) && (IsNumeric(toType))) {
            return CastNumToNum(fromValue, fromType, toType);
        }

        // If toType is a kStringClass. All Variants can be converted to strings.
        if (toType == kStringClass) {
            // This sits ahead of the numeric-scalar branch so numbers become their toString text
            // instead of reaching CastNumericScalar.
            return CastToString(fromValue, fromType);
        }

        // If fromType is Numeric and toType is not a String

        if (IsNumericScalar(fromType)) {
            // A long, like any other numeric scalar source, is handled here before the time-type
            // test below. So casting a number to Date, Time or Timestamp takes its long value as
            // milliseconds.
            return CastNumericScalar((Number) fromValue, fromType, toType);
        }

        // If fromType and toType are time types, or one of them is a long

        if ((IsTimeType(fromType) && IsTimeType(toType)) ||
            (IsTimeType(fromType) && toType == kLongClass) ||
            (fromType == kLongClass && IsTimeType(toType))) {
            // Date on either side is refused inside CastTimeType; only Time, Timestamp and long
            // milliseconds convert.
            return CastTimeType(fromValue, fromType, toType);
        }

        // If fromType == kBooleanClass

        switch (fromType) {

        case kBooleanClass:
            return CastBoolean((Boolean)fromValue, toType);
            // if fromType == kStringClass
        case kStringClass:
            return CastString((String)fromValue, toType);
        // A Variant type falls through to the default and is rejected.
        case kVariantClass:

        default:
            throw new DSInvalidCastException(kInvalidCast);

        }

	}


    /**
     * Converts through milliseconds since the epoch. Example: a Timestamp whose getTime() is 1500
     * becomes the long 1500, and the long 1500 becomes Time(1500).
     */
    private static Variant CastTimeType (Object fromValue, int fromType, int toType)
        throws DSInvalidCastException
    {
        Variant returnVal = new Variant();
        long TimeVal = 0;

        if (IsTimeType(fromType)) {
        // If fromValue is one of our time types, get the time in milliseconds.
            switch (fromType) {
            case kDateClass:
                throw new DSInvalidCastException(kInvalidCast);
            case kTimeClass:
                TimeVal = ((Time) fromValue).getTime();
                break;
            case kTimestampClass:
                TimeVal = ((Timestamp) fromValue).getTime();
                break;
            default:
                Assertion.Assert(false);
                break;
            }
        } else if (fromType == kLongClass) {
            // The long value is the time in milliseconds
            TimeVal = ((Long) fromValue).longValue();
        } else {
            throw new DSInvalidCastException(kInvalidCast);
        }

        // If toType is Long, Date, Time, or Timestamp
        switch (toType) {
        case kLongClass:
            returnVal.setLong(TimeVal);
            break;
        case kDateClass:
             throw new DSInvalidCastException(kInvalidCast);
        case kTimeClass:
            returnVal.setTime(new Time(TimeVal));
            break;
        case kTimestampClass:
            returnVal.setTimestamp(new Timestamp(TimeVal));
            break;
        default:
            throw new DSInvalidCastException(kInvalidCast);
        }
        return returnVal;
    }


    // CastString does two things. One, it tries to parse the string into a number. Two,
    // it tries to parse the string into a time type.

    private static Variant CastString(String fromValue, int toType)
        throws DSInvalidCastException
    {   // fromType == StringClass

        // If toType is Numeric Scalar then execute code and then, return casted variant

        if (IsNumeric(toType)) {
            if (IsNumericScalar(toType)) {
                Object StringVal = new Object();
                // Find out if we can parse the string into a number using the String Class method
                try {
                    // Each wrapper constructor parses with its own type's rules. So "1.5" to
                    // Integer, or "300" to Byte, throws NumberFormatException and the cast fails.
                    switch (toType) {
                    case kByteClass:
                        StringVal = new Byte(fromValue);
                        break;
                    case kShortClass:
                        StringVal = new Short(fromValue);
                        break;
                    case kIntegerClass:
                        StringVal = new Integer(fromValue);
                        break;
                    case kLongClass:  // cast to numeric long
                        StringVal = new Long(fromValue);
                        break;
                    case kFloatClass: // cast to numeric float
                        StringVal = new Float(fromValue);
                        break;
                    case kDoubleClass: // cast to numeric double
                        StringVal = new Double(fromValue);
                        break;
                    default:
                        Assertion.Assert(false);
                        break;
                    }
                } catch (NumberFormatException e) {
                    throw new DSInvalidCastException(kInvalidCast);
                }
                // fromType equals toType here, so CastNumToNum only stores the parsed value in a
                // Variant of that type.
                return CastNumToNum(StringVal, toType, toType);
            }

            if (IsNumericVector(toType)) {
                switch (toType) {
                case kByteArrayClass:
                    Variant returnval = new Variant();
                    returnval.setByteArray(fromValue.getBytes(), fromValue.getBytes().length);
                    return returnval;
                default:
		            // Any other numeric array target is built from the string's chars as a char[]
		            // source. A char[] target also takes this path.
		            char[] StringChars = new char[fromValue.length()];
                    fromValue.getChars(0, fromValue.length(), StringChars, 0);
                    return CastNumToNum(StringChars, kCharArrayClass, toType);
                }
            }

            // IsNumeric means exactly scalar or vector, so this is not reached.
            Assertion.Assert(false);

        } // end if

        // If False or True are strings, then cast to boolean.
        if (toType == kBooleanClass) {
            // Matching is exact and case-sensitive against the listed spellings. Anything else,
            // such as "tRUE" or " yes", falls through to the final throw.
            Variant returnval = new Variant();
                for (int i = 0; i < Array.getLength(kTrueStringVals); i++) {
                    if (fromValue.equals(kTrueStringVals[i])) {
                        returnval.setBoolean(true);
                        return returnval;
                    }
                }

                for (int i = 0; i < Array.getLength(kFalseStringVals); i++) {
                    if (fromValue.equals(kFalseStringVals[i])) {
                        returnval.setBoolean(false);
                        return returnval;
                    }
                }
            }


        // If toType is Date, Time, or Timestamp

        if (IsTimeType(toType)) {
            Date DateVal = null;
            Time TimeVal = null;
            Timestamp TimestampVal = null;
            boolean successful = true;
            Variant returnval = new Variant();
            try {
                // Parses the JDBC escape formats: yyyy-mm-dd for Date, hh:mm:ss for Time, and
                // yyyy-mm-dd hh:mm:ss[.f...] for Timestamp. Other text throws
                // IllegalArgumentException and is retried below.
                switch (toType) {
                case kDateClass:
                    DateVal =  Date.valueOf(fromValue);
                    returnval.setDate(DateVal);
                    break;
                case kTimeClass:
                    TimeVal =  Time.valueOf(fromValue);
                    returnval.setTime(TimeVal);
                    break;
                case kTimestampClass:
                    TimestampVal =  Timestamp.valueOf(fromValue);
                    returnval.setTimestamp(TimestampVal);
                    break;
                default:
                    Assertion.Assert(false);
                    break;
                } // end switch

                return returnval;

            } catch (IllegalArgumentException e) {
                successful = false;
            // If the string is not in the time format, try to parse it as milliseconds
                if (!successful) {
                    successful = true;
                    Long longVal = null;

                    try {
                        // A plain integer string is taken as epoch milliseconds; for example
                        // "86400000" gives Date(86400000). If the text isn't a long either,
                        // control reaches the final throw.
                        longVal =  new Long(fromValue);
                    } catch (NumberFormatException e1) {
                        successful = false;
                    }
                    // If the String could be parsed as a Long, then parse as a specified type
                    if (successful) {
                        switch (toType) {
                        case kDateClass:
                            DateVal = new Date(longVal.longValue());
                            returnval.setDate(DateVal);
                            break;
                        case kTimeClass:
                            TimeVal = new Time(longVal.longValue());
                            returnval.setTime(TimeVal);
                            break;
                        case kTimestampClass:
                            TimestampVal = new Timestamp(longVal.longValue());
                            returnval.setTimestamp(TimestampVal);
                            break;
                        default:
                            Assertion.Assert(false);
                            break;
                        }
                        return returnval;
                    }
                }
            } //end catch
        } // end if


    throw new DSInvalidCastException(kInvalidCast);

    } // end CastString


    // CastToString Cast all parameters to a String class
    private static Variant CastToString(Object fromValue, int fromType)
        throws DSInvalidCastException
    {
        // Among arrays, only byte[] and char[] become text. byte[] is decoded with the platform
        // default charset.
        if (IsNumericVector(fromType)) {
            switch (fromType) {
            case kByteArrayClass:
                fromValue = new String((byte[]) fromValue);
                break;
            case kCharArrayClass:
                fromValue = new String((char[]) fromValue);
                break;
            default:
                throw new DSInvalidCastException(kInvalidCast);
            }
        }
        Variant returnval = new Variant();
        // Other values use toString(). Boolean gives "true", and a Timestamp gives its JDBC escape
        // form.
        returnval.setString(fromValue.toString());
        return returnval;
    }


    private static Variant CastBoolean(Boolean fromValue, int toType)
        throws DSInvalidCastException
    {
        // Cast boolean objects
        boolean bValue = fromValue.booleanValue();

        // true maps to 1 and false to 0, widened from a Byte to the target. A vector target gets a
        // one-element array.
        if (IsNumeric(toType)) {
            if (bValue == true) {
                return CastNumToNum(new Byte((byte) 1), kByteClass, toType);
            }
            return CastNumToNum(new Byte((byte) 0), kByteClass, toType);
        }

        if (toType == kStringClass) {
            Variant returnval = new Variant();
            if (bValue == true) {
                returnval.setString(new String(kBooleanTrueString));
            } else {
                returnval.setString(new String(kBooleanFalseString));
            }
            return returnval;
        }

        throw new DSInvalidCastException(kInvalidCast);

    }


    // Casting numeric scalar values.
    private static Variant CastNumericScalar(Number fromValue, int fromType, int toType)
        throws DSInvalidCastException
    {
        // cast numeric scalar
        Variant returnval = new Variant();
        switch (toType) {
        case kBooleanClass:
            // longValue() truncates first, so Double 0.5 and -0.5 both give false. Any nonzero
            // whole part gives true.
            if (fromValue.longValue() == 0) {
                returnval.setBoolean(false);
            } else {
                returnval.setBoolean(true);
            }
            return returnval;
        // The number is taken as epoch milliseconds, truncated to a long: Double 1000.9 gives
        // Date(1000).
        case kDateClass:
            returnval.setDate(new Date(fromValue.longValue()));
            return returnval;
        case kTimeClass:
            returnval.setTime(new Time(fromValue.longValue()));
            return returnval;
        case kTimestampClass:
            returnval.setTimestamp(new Timestamp(fromValue.longValue()));
            return returnval;
        default:
            break;
        }
        throw new DSInvalidCastException(kInvalidCast);
    }


    // Cast Alleged Numeric Types to Other Alleged Numeric Types
    private static Variant CastNumToNum(Object fromValue, int fromType, int toType)
        throws DSInvalidCastException
    {
        // If toType is Numeric Scalar and fromType is Numeric Vector then throw exception
        if ((! IsNumericVector(toType))&&(IsNumericVector(fromType))) {
            throw new DSInvalidCastException(kInvalidCast);
        }

        Variant returnVal = new Variant();

        if (IsNumericScalar(toType)) {
            // if toType is of any numeric class
            switch (toType) {
            // Narrowing uses Number's xxxValue conversions, which wrap or truncate. Integer 300
            // becomes byte 44, and Float 3.9 becomes int 3.
            case kByteClass:
                returnVal.setByte(((Number) fromValue).byteValue());
                break;
            case kShortClass:
                returnVal.setShort(((Number) fromValue).shortValue());
                break;
            case kIntegerClass:
                returnVal.setInt(((Number) fromValue).intValue());
                break;
            case kLongClass:  // cast to numeric long
                returnVal.setLong(((Number) fromValue).longValue());
                break;
            case kFloatClass: // cast to numeric float
                returnVal.setFloat(((Number) fromValue).floatValue());
                break;
            case kDoubleClass: // cast to numeric double
                returnVal.setDouble(((Number) fromValue).doubleValue());
                break;
            default:
                throw new DSInvalidCastException(kInvalidCast);
            }
            return returnVal;
        }

        // At this point toType can only be one of the following types.
        // byteArrayClass,   shortArrayClass,   charArrayClass.
        // intArrayClass,    longArrayClass,    floatArrayClass, and doubleArrayClass.
        // If fromType is Numeric Scalar then copy value into a Java Array.
        if (IsNumericScalar(fromType)) {

            // A scalar becomes a one-element array of its own type so CastArrayByValue always gets
            // an array source. For example, Long 7 becomes long[]{7}.
            switch (fromType) {
            case kByteClass:
                fromValue = new byte[] {((Number)fromValue).byteValue()};
                break;
            case kShortClass:
                fromValue = new short[] {((Number)fromValue).shortValue()};
                break;
            case kIntegerClass:
                fromValue = new int[] {((Number)fromValue).intValue()};
                break;
            case kLongClass:  // cast to numeric long
                fromValue = new long[] {((Number)fromValue).longValue()};
                break;
            case kFloatClass: // cast to numeric float
                fromValue = new float[] {((Number)fromValue).floatValue()};
                break;
            case kDoubleClass: // cast to numeric double
                fromValue = new double[] {((Number)fromValue).doubleValue()};
                break;
            default:
                throw new DSInvalidCastException(kInvalidCast);
           }
        }
        // The zero-length array only tells CastArrayByValue the target element type. The result is
        // read back from the wrapper afterwards.
        ObjectWrapper toArray = null; // Used for CastArrayByValue

        // creates a new toArray of the specified type. see CastArrayByValue for more information.
        switch (toType) {
        case kByteArrayClass:   // Cast to numeric array, byte
            toArray = new ObjectWrapper(new byte[0]);
            break;
        case kShortArrayClass:  // Cast to numeric array, short
            toArray = new ObjectWrapper(new short[0]);
            break;
        case kCharArrayClass:   // Cast to numeric array, char
            toArray = new ObjectWrapper(new char[0]);
            break;
        case kIntArrayClass:    // Cast to numeric array, integer
            toArray = new ObjectWrapper(new int[0]);
            break;
        case kLongArrayClass:   // Cast to numeric array, long
            toArray = new ObjectWrapper(new long[0]);
            break;
        case kFloatArrayClass:  // Cast to numeric array, float
            toArray = new ObjectWrapper(new float[0]);
            break;
        case kDoubleArrayClass: // Cast to numeric array, double
            toArray = new ObjectWrapper(new double[0]);
            break;
        default:
            throw new DSInvalidCastException(kInvalidCast);
        }
        // The ObjectWrapper lets one method cast any Java array into another,
        // whatever the array type of the result.

        DataRef.CastArrayByValue(fromValue, toArray);
        returnVal.setObject(toArray.getValue());

        return returnVal;

    }



 // GetEmbeddedObjectType determines what type an Object is by using ValidObjects[].
 // GetVariantType checks for variants and Objects[] and tries to determine from those Objects,
 // what type the variant holds.


	/**
	 * Returns the value contained in <code>vVariant</code>.
	 * @param <code>vVariant</code> The <code>Variant</code> to retrieve
	 * the value from.
	 * @return value The value contained in the <code>Variant</code>
	 */
    static Object GetValueAsObject(Variant vVariant) throws DSDataException {
        // Switch on the Variant type codes
        switch (vVariant.getType()) {
        // These case numbers are the Variant's own type codes, not this class's indices. A code-17
        // Variant holding another Variant is unwrapped recursively. A code not listed hits the
        // assertion and yields null.
        case 2: // byte
            return new Byte(vVariant.getByte());
        case 3: // short
            return new Short(vVariant.getShort());
        case 4: // int
            return new Integer(vVariant.getInt());
        case 5: // long
            return new Long(vVariant.getLong());
        case 6: // float
            return new Float(vVariant.getFloat());
        case 7: // double
            return new Double(vVariant.getDouble());
        case 10: // BigDecimal
            return vVariant.getBigDecimal();
        case 11: // boolean
            return new Boolean(vVariant.getBoolean());
        case 12: // InputStream
            return vVariant.getInputStream();
        case 13: // Date
            return vVariant.getDate();
        case 14: // Time
            return vVariant.getTime();
        case 15: // Timestamp
            return vVariant.getTimestamp();
        case 16: // String
            return vVariant.getString();
        case 17: // Object
            if (GetEmbeddedObjectType(vVariant.getObject()) == kVariantClass) {
               return GetValueAsObject((Variant)(vVariant.getObject()));
            }
            return vVariant.getObject();
        case 18: // byte array
            return vVariant.getByteArray();
        }

        Assertion.Assert(false);
        return null;
    }


	/**
	 * Returns true if iVariantType is a valid type.
	 * @param <code>iVariantType</code> The type to check.
	 * @return value Whether or not the type is valid.
	 */
    static boolean ValidType(int iVariantType) {
        // Three rules apply. The word is at most kMAX_VALID_TYPE, the base index is at most
        // kCWFlexClass, and the cluster bit appears only with base 0. So the bare cluster value
        // 0x10000 passes, while kObjectArrayClass or kInvalidType as a base fails.
        if (iVariantType > kMAX_VALID_TYPE) {
            return false;
        }

        int iBaseType = iVariantType&kBASE_VALUE_MASK;

        if (iBaseType > kMaxBaseType) {
            return false;
        }

        if ( ((iVariantType & kCLUSTER_TYPE_MASK)!=0) && ((iVariantType & kBASE_VALUE_MASK)!=0)) {
            return false;
        }

        return true;
    }


	/**
	 * Returns the type contained in <code>vVariant</code>.
	 * @param <code>vVariant</code> The <code>Variant</code> to retrieve
	 * the type from.
	 * @return value The type contained in the <code>Variant</code>
	 */
    static int GetVariantType(Variant vVariant) throws DSDataException {

        int iNaturalVariantType = vVariant.getType();

        // Map the Variant type codes to our type values
        switch (iNaturalVariantType) {
        case 2: // byte
            return kByteClass;
        case 3: // short
            return kShortClass;
        case 4: // int
            return kIntegerClass;
        case 5: // long
            return kLongClass;
        case 6: // float
            return kFloatClass;
        case 7: // double
            return kDoubleClass;
        case 10: // BigDecimal
            return kBigDecimalClass;
        case 11: // boolean
            return kBooleanClass;
        case 12: // InputStream
            return kInputStreamClass;
        case 13: // Date
            return kDateClass;
        case 14: // Time
            return kTimeClass;
        case 15: // Timestamp
            return kTimestampClass;
        case 16: // String
            return kStringClass;
        case 18: // byte array
            // Variant code 18 is always a one-dimensional byte array.
            return kByteArrayClass | kONEDIMVALUE;
        case 17: // Object
            {
            // Order matters here. Primitive arrays get the one-dimension flag, scalars and other
            // base types return bare, a nested Variant is resolved recursively, and an Object[]
            // must be homogeneous before its dimensions are counted.
            int iEmbeddedType = GetEmbeddedObjectType(vVariant.getObject());

                if (IsNumericVector(iEmbeddedType)) {
                    return iEmbeddedType | kONEDIMVALUE;
                }

                if (IsNumericScalar(iEmbeddedType)) {
                    return iEmbeddedType;
                }

                if (iEmbeddedType == kBoolArrayClass) {
                    return iEmbeddedType | kONEDIMVALUE;
                    }

                if (IsVariantBaseType(iEmbeddedType)) {
                    return iEmbeddedType;
                    }

                switch (iEmbeddedType) {
                        case kVariantClass:
                            return GetVariantType((Variant)(vVariant.getObject()));
                        case kObjectArrayClass:
                        {
                            if (!IsHomogenous((Object[])(vVariant.getObject()))) {
                                return kCLUSTER_TYPE_MASK | kObjectArrayClass; // invalid cluster
                            }

                            // GetBaseType adds one for each Object[] level it descends through.
                            ObjectWrapper pNDims = new ObjectWrapper(new Integer(0));
		                    int iBaseType = GetBaseType((Object[])(vVariant.getObject()), pNDims);

                            if ((IsNumericVector(iBaseType)) ||
                                (iBaseType == kBoolArrayClass)) {
                                // The leaf is a primitive array, which adds one dimension beyond
                                // the Object[] nesting. Example: Object[3] of int[5] gives nDims 1
                                // and so 2 * 0x20000 + 17.
                                return (kONEDIMVALUE * (1 + ((Integer) (pNDims.getValue())).intValue()) + iBaseType);
                            } else if (iBaseType == kCLUSTER_TYPE_MASK) {
                                // ArrayBaseType gives this for an empty array it can't classify.
                                // It is returned with no dimension count.
                                return iBaseType;
                            } else {
                                // The leaf is a scalar. Example: String[4][2] descends two
                                // Object[] levels to a String and gives 2 * 0x20000 + 12.
                                return (kONEDIMVALUE * ((Integer) (pNDims.getValue())).intValue() + iBaseType);
                            }
                        }
                    default:
                        return kInvalidType;
                    }
                }
        default:
            break;
        }

        return kInvalidType;
    }

    /**
     * The last matching class wins. A plain Object[] matches none and gives the cluster flag.
     */
    static int ArrayBaseType(Object[] baseArray) {
        int iArrayType =-1;

        // Determines class of baseArray by setting iArrayType to the index
        // of the last class it matches.
        for (int i = 0; i < kMaxArrayType; i++) {
            if (ArrayClasses[i].isInstance(baseArray)) {
                iArrayType = i;
            }
        }

        switch (iArrayType) {
        case kStringArrayClass:
            return kStringClass;
        case kBooleanArrayClass:
            return kBooleanClass;
        case kDateArrayClass:
            return kDateClass;
        case kTimeArrayClass:
            return kTimeClass;
        case kTimestampArrayClass:
            return kTimestampClass;
        case kBigDecimalArrayClass:
           return kBigDecimalClass;
        case kCWFlexArrayClass:
           return kCWFlexClass;
        default:
            return kCLUSTER_TYPE_MASK;
        }
    }

    /**
     * Only element 0 of each level is inspected; homogeneity is checked separately by
     * IsHomogenous. iNDims includes the current level, so an empty top-level array still reports
     * one dimension.
     */
    static int GetBaseType(Object[] baseArray, ObjectWrapper iNDims) throws DSDataException {

        // incrementing the number of dimensions for each dimension
        // Array and iNDims is set to the new number of dimensions
        // by passing the int in an ObjectWrapper's setValue method

        iNDims.setValue(new Integer(((Integer) (iNDims.getValue())).intValue() + 1));

        if (Array.getLength(baseArray) == 0) { // In method of zero length array
        	return ArrayBaseType(baseArray); // Can only really determine type, can't determine
                                             // # of dimensions.
        }

        if (GetEmbeddedObjectType(baseArray[0]) == kObjectArrayClass) {
            // Recurse into the next dimension
            return GetBaseType((Object[])baseArray[0], iNDims);
        }

        Object pCurrent = baseArray[0];

        // Its a variant holding an object (type 17), get to the bottom of it
        while((GetEmbeddedObjectType(pCurrent) == kVariantClass) &&
            (((Variant)pCurrent).getType() == 17)) {
            pCurrent = ((Variant)pCurrent).getObject();
        }

        switch (GetEmbeddedObjectType(pCurrent)) {
        case kVariantClass:
            return GetVariantType((Variant)pCurrent);
        case kObjectArrayClass:
            return GetBaseType((Object[])pCurrent, iNDims);
        default:
            return GetEmbeddedObjectType(pCurrent);
        }
    }

	/**
	 * Returns true if baseArray is  homogenous.
	 * @param <code>baseArray</code> The array (vector) to check.
	 * @return value Whether or not baseArray is homogenous.
	 */
    static boolean IsHomogenous(Object[] baseArray)
                throws DSDataException
    {

        // Arrays may have at most 16 dimensions
        int[] iArraySizes = new int [fd.kFD_MaxArrDims + 1];

        // Get the dimensions sizes of the input array, and also a pointer to the base type pointer
        Object pCurrentObject = baseArray;

        // Base type start
        int iNumDims = 0;

        // Records the length of each nested Object[] level by following element 0, unwrapping
        // code-17 Variants along the way. An empty level ends the walk with a null leaf. Sixteen
        // nested levels throw.
        while (ValidObjects[kObjectArrayClass].isInstance(pCurrentObject) && (iNumDims < fd.kFD_MaxArrDims))
        {
            iArraySizes[iNumDims] = Array.getLength(pCurrentObject);
            if (iArraySizes[iNumDims] != 0) {
                pCurrentObject = ((Object[])pCurrentObject)[0];
            } else {
                pCurrentObject = null;
            }
            iNumDims++;

            // Unwrap variants holding an object (type 17)
            while((ValidObjects[kVariantClass].isInstance(pCurrentObject)) &&
                (((Variant)pCurrentObject).getType() == 17)) {
                pCurrentObject = ((Variant)pCurrentObject).getObject();
            }
        }
        if (iNumDims == fd.kFD_MaxArrDims) {
            throw new DSDataException(CWFlex.kErrCWDSTooManyArrayDims);
        }

        // A numeric-array leaf adds its length as one more dimension so VerifyDim can check every
        // leaf array's length.
        if (IsArray(GetEmbeddedObjectType(pCurrentObject))) {
            iArraySizes[iNumDims] = Array.getLength(pCurrentObject); // Make iArraySizes big enough for the leaf array.
            iNumDims++;
        }

        // A Variant leaf is compared by the value it holds.
        if (pCurrentObject instanceof Variant) {
            return VerifyDim(baseArray, GetValueAsObject((Variant)pCurrentObject), iArraySizes, 0);
        }

        return VerifyDim(baseArray, pCurrentObject, iArraySizes, 0);
    }


    /**
     * Recursively checks that every element at depth basedim has the first element's shape: the
     * nested lengths recorded in iArraySizes and the same leaf class. Example: an Object[] holding
     * Integer[2] and Integer[1] fails because the second length isn't 2. An Object[] holding an
     * Integer and a String fails on class.
     */
    static boolean VerifyDim(Object[] baseArray, Object pBaseType, int[] iArraySizes, int basedim)
                throws DSDataException
    {
        // An empty array passes at any depth.
        if (Array.getLength(baseArray) == 0) {
            return true; // An empty array will automatically verify since the array looks the same in every dim.
        }

        int iBaseType = GetEmbeddedObjectType(pBaseType);

        // If base type is the same type as the pBaseType then we're OK, if its not a variant
        // and it is an array, then the lengths should match.
        // A variant holding an object (type 17) that is an Object[] is another dimension.
        if ((GetEmbeddedObjectType(baseArray[0]) != iBaseType) &&
            !((GetEmbeddedObjectType(baseArray[0]) == kVariantClass) && (((Variant) baseArray[0]).getType() != 17)) &&
            !((GetEmbeddedObjectType(baseArray[0]) == kVariantClass) && (GetEmbeddedObjectType(((Variant) baseArray[0]).getObject()) != kObjectArrayClass))) {
            // Intermediate level: each element, after unwrapping code-17 Variants, must be an
            // Object[] whose length is the next recorded size.
            for (int i = 0; i < iArraySizes[basedim]; ++i) {

                Object pCurrent = baseArray[i];

                // Its a variant.
                while ((ValidObjects[kVariantClass].isInstance(pCurrent)) &&
                      (((Variant) pCurrent).getType() == 17)) {
                      pCurrent = ((Variant) pCurrent).getObject();
                }

                if (!ValidObjects[kObjectArrayClass].isInstance(pCurrent)) {
                    return false;
                }

                // Verify the dimension size, and recurse for another dim.
                if (Array.getLength(pCurrent) != iArraySizes[basedim + 1]) {
                    return false;
                }

                if (!VerifyDim((Object[])pCurrent, pBaseType, iArraySizes, basedim + 1)) {
                    return false;
                }
            }
        } else {
            // Bottom level: each element, with one Variant unwrapped, must have the leaf's class
            // index, and a leaf array must have the recorded length.
            for (int i = 0; i < iArraySizes[basedim]; ++i) {
                // Bottom dimension here.

                Object pCurrent = baseArray[i];

                if (GetEmbeddedObjectType(pCurrent) == kVariantClass) {
                    pCurrent = GetValueAsObject((Variant) pCurrent);
                }
                if ((GetEmbeddedObjectType(pCurrent)) != iBaseType) {
                    return false;
                }

                if (IsArray(GetEmbeddedObjectType(pCurrent))) {
                    if (Array.getLength(pCurrent) != iArraySizes[basedim + 1]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

	/**
	 * Returns the type corresponding to the class of <code>oEmbeddedObject</code>
	 * @param <code>oEmbeddedObject</code> The object to retrieve the type from.
	 * @return value The type corresponding to the class of <code>oEmbeddedObject</code>
	 */
    static int GetEmbeddedObjectType(Object oEmbeddedObject)
    {
		// Returns the first match in ValidObjects order. null is an instance of nothing and gives
		// kInvalidType, as does any class not listed.
		for (int i=0; i<VariantCast.kNumTypes; i++) {
            if (ValidObjects[i].isInstance(oEmbeddedObject)) {
                return i;
            }
        }

        return kInvalidType;
    }



	/**
	 * Finds the dimension sizes (for arrays) in the variant and places them in
	 * an integer array (<code>iDimSizes</code>).  <code>iDimSizes</code> is terminated with -1.
	 * @param <code>piDimSizes</code> The <code>ref int []</code> for the result.
	 * @param <code>pVar</code> The variant to get the dimension sizes from.
	 */
    static void GetDimSizes(ObjectWrapper piDimSizes, Variant pVar) throws DSDataException
    {
        // Walks element 0 of each Object[] level, recording its length, and writes -1 after the
        // last size. Example: Object[3] of double[4] gives {3, 4, -1}. After a Variant is
        // unwrapped, only a primitive array inside it adds a size, and the walk ends there.
        int[] iDimSizes = new int[fd.kFD_MaxArrDims];
		Object pCurrent = pVar.getObject();

        boolean bFoundBottom = false;
		int iCurrentDim = 0;
        while(!bFoundBottom) {

            Assertion .Assert( iCurrentDim < fd.kFD_MaxArrDims);
            switch (GetEmbeddedObjectType(pCurrent)) {
            case kStringClass:
            case kDateClass:
            case kTimeClass:
            case kTimestampClass:
       	        bFoundBottom = true;
                break;

            case kVariantClass:
                pCurrent = GetValueAsObject((Variant)pCurrent);
                break;
           case kObjectArrayClass:
                iDimSizes[iCurrentDim] = Array.getLength(pCurrent);

            if (iDimSizes[iCurrentDim] != 0) {
                pCurrent = ((Object[]) pCurrent)[0];
            } else {
       	        pCurrent = null;
            }
            iCurrentDim++;
                continue;
            default:
                break;
            }

            // boolean[] leaves count here alongside the numeric arrays.
            if (IsNumericVector(GetEmbeddedObjectType(pCurrent)) || GetEmbeddedObjectType(pCurrent) == kBoolArrayClass) {
                iDimSizes[iCurrentDim] = Array.getLength(pCurrent);
                iCurrentDim++;
            }

            iDimSizes[iCurrentDim] = -1;
			bFoundBottom = true;
        }
        piDimSizes.setValue(iDimSizes);
    }

	/**
	 * Flattens multi dimensional array (<code>pArray</code>)
	 * into a single dimensional array.
	 * Stores the single dim array in <code>pDestArray</code> starting at <code>iBeginningIndex</code>.
	 * Returns the number of elements stored.
	 * @param <code>pArray</code> The multi dim array to flatten.
	 * @param <code>pDestArray</code> The object wrapper containing the array that will hold the result.
	 * @param <code>iBeginningIndex</code> The beginning index for the result.
	 * @return value The number of elements stored.
	 */
    static int FlattenNDArray(Object pArray, ObjectWrapper pDestArray, int iBeginningIndex)
                throws DSDataException
    {
        // The walk is depth-first, so elements land in row-major order. Example: {{a, b}, {c}}
        // from index 0 stores a, b, c at 0 to 2 and returns 3. The destination must be an Object[]
        // long enough for every leaf. An empty level contributes nothing, and a primitive array is
        // stored as a single element.
        switch (GetEmbeddedObjectType(pArray)) {
        case kVariantClass:
           return FlattenNDArray(GetValueAsObject((Variant)pArray), pDestArray, iBeginningIndex);
        case kObjectArrayClass:
            {
            Object[] ppArray = (Object[]) pArray;
            int iArrayLen = Array.getLength(pArray);
            int iTotalElts = 0;
                for (int i = 0; i < iArrayLen; i++) {
                    iTotalElts += FlattenNDArray(ppArray[i], pDestArray, iBeginningIndex + iTotalElts);
                }
            return iTotalElts;
            }
        default:
            break;
        }

        ((Object[])pDestArray.getValue())[iBeginningIndex] =  pArray;

        return 1;
    }





    static boolean IsVariantBaseType(int iEmbeddedType) {

        // True for indices 1 through kCWFlexClass except kVariantClass; byte (0) is excluded.
        if ((iEmbeddedType > kByteClass) &&
            ((iEmbeddedType <= kMaxBaseType)) &&
            !(iEmbeddedType == kVariantClass)) {
                return true;
        }

        return false;
    }

    static final boolean IsArray(int iEmbeddedType) {
        // boolean[] (kBoolArrayClass) is not counted as an array here.
        return IsNumericVector(iEmbeddedType) |
               kObjectArrayClass == iEmbeddedType;
    }

    static final boolean IsTimeType(int iEmbeddedType) {
        return (iEmbeddedType >= kDateClass) && (iEmbeddedType <= kTimestampClass);
    }

    static final boolean IsNumericScalar(int iEmbeddedType){
        return (iEmbeddedType >= kMinNumericScalar) && (iEmbeddedType <= kMaxNumericScalar);
    }

    static final boolean IsNumericVector(int iEmbeddedType){
        return ((iEmbeddedType >= kMinNumericVector) && (iEmbeddedType <= kMaxNumericVector));
    }

    static final boolean IsNumeric(int iEmbeddedType){
        return IsNumericScalar(iEmbeddedType) || IsNumericVector(iEmbeddedType);
    }



}
