package galrato.msl.datasocket;

import com.borland.dx.dataset.Variant;

import java.lang.reflect.Array;
import java.util.Vector;

/* ---------------------------------------------------------------------------

        fd
                This class contains the class-private byte traversal functions
        and methods for the FlexibleData Flex Type information system and
        the Flex Data Type system.
   -------------------------------------------------------------------------- */
class fd
{


   /* -----------------------------------------------------------------------------
      GetVariantBase

      This function takes a Variant vValue and returns the lowest level Variant contained
      within vValue. A value set through a Variant view may arrive as a Variant
      within a Variant, so to correctly set the data we have to get to the base
      Variant which contains the correct data.
   ----------------------------------------------------------------------------- */
   static Variant GetVariantBase(Variant vValue)
   {
      while ( (vValue.getType() == 17) && (vValue.getObject() instanceof Variant) ) {
         vValue = (Variant)vValue.getObject();
      }
      return vValue;
   }

   /* -----------------------------------------------------------------------------
      FlattenVariantData

      This function takes a dataset variant, and breaks it down into a single
      flat byte buffer wrapped in a DataRef.
   ----------------------------------------------------------------------------- */
   static DataRef FlattenVariantData(Variant Var) throws DSDataException
   {
      byte[] Data = new byte[0];
      Object VarData = VariantCast.GetValueAsObject(Var);
      int iVarType = VariantCast.GetVariantType(Var);

      Assertion.Assert( ((iVarType & VariantCast.kDIMS_MASK)/VariantCast.kONEDIMVALUE) <= 1 ); // only one level of arrays...
      boolean bIsArray = ((iVarType & VariantCast.kDIMS_MASK) != 0);
      iVarType &= VariantCast.kBASE_VALUE_MASK;
      int iElements=1;

      if ( bIsArray ) {
         iElements = Array.getLength( Var.getObject() );
      }
      Object[] Strings = new Object[iElements];


      // set the length we need
      switch ( iVarType ) {
         case VariantCast.kByteClass:
            Data = new byte[kSIZEOF_BYTE*iElements];
            break;
         case VariantCast.kShortClass:
            Data = new byte[kSIZEOF_SHORT*iElements];
            break;
         case VariantCast.kIntegerClass:
            Data = new byte[kSIZEOF_INT*iElements];
            break;
         case VariantCast.kLongClass:
         case VariantCast.kDateClass:
         case VariantCast.kTimeClass:
         case VariantCast.kTimestampClass:
            Data = new byte[kSIZEOF_LONG*iElements];
            break;
         case VariantCast.kFloatClass:
            Data = new byte[kSIZEOF_FLOAT*iElements];
            break;
         case VariantCast.kDoubleClass:
            Data = new byte[kSIZEOF_DOUBLE*iElements];
            break;
         case VariantCast.kStringClass:
            int iDataSize=0;

            if ( bIsArray == false ) {
               VarData = new Object[] { VarData };
            }
            // now VarData is an array of object types. Need to cast to string
            for ( int i=0; i<iElements; i++ ) {
               String VarVal = (String)((Object[])VarData)[i];
               // get the chars from String, leaving room for the length in front
               char[] cVarData = new char[VarVal.length()+2];
               VarVal.getChars(0, VarVal.length(), cVarData, 2);
               // cast to byte[]
               ObjectWrapper pVarData = new ObjectWrapper( new byte[0] );
               DataRef.CastArray(cVarData, pVarData);
               // put that in Strings temporarily
               Strings[i] = pVarData.getValue();
               // add the length for our buffer
               iDataSize += Array.getLength( (byte[])pVarData.getValue() );
            }
            // set up VarData for the rest of the conversions
            bIsArray = true;
            // and get a buffer to fit all this data
            Data = new byte[iDataSize];
            break;
         case VariantCast.kByteArrayClass:
         case VariantCast.kShortArrayClass:
         case VariantCast.kIntArrayClass:
         case VariantCast.kLongArrayClass:
         case VariantCast.kFloatArrayClass:
         case VariantCast.kDoubleArrayClass:
         case VariantCast.kBoolArrayClass:
            ObjectWrapper pToArray = new ObjectWrapper(Data);
            DataRef.CastArray(VarData, pToArray);
            Data = (byte[])pToArray.getValue();
            break;

         default:
            Assertion.Assert(false);
            break;
      }
      // we have the array of data, now hook up the DataRef and start filling our new Flex data with data
      DataRef FlatDataVal = new DataRef( new ObjectWrapper(Data), 0 );

      if ( bIsArray == false ) {
         // single value
         switch ( iVarType ) {
            case VariantCast.kByteClass:
               FlatDataVal.SetByte8(((Byte)VarData).byteValue());
               break;
            case VariantCast.kShortClass:
               FlatDataVal.SetShort16(((Short)VarData).shortValue());
               break;
            case VariantCast.kIntegerClass:
               FlatDataVal.SetInt32(((Integer)VarData).intValue());
               break;
            case VariantCast.kLongClass:
               FlatDataVal.SetLong64(((Long)VarData).longValue());
               break;
            case VariantCast.kFloatClass:
               FlatDataVal.SetFloat32(((Float)VarData).floatValue());
               break;
            case VariantCast.kDoubleClass:
               FlatDataVal.SetDouble64(((Double)VarData).doubleValue());
               break;
            case VariantCast.kDateClass:
               FlatDataVal.SetLong64( ((java.sql.Date)VarData).getTime() );
               break;
            case VariantCast.kTimeClass:
               FlatDataVal.SetLong64( ((java.sql.Time)VarData).getTime() );
               break;
            case VariantCast.kTimestampClass:
               // seconds scaled to 100ns units plus the nanoseconds in 100ns units
               FlatDataVal.SetLong64( ((java.sql.Timestamp)VarData).getTime()/1000 * 10000000 + ((java.sql.Timestamp)VarData).getNanos()/100);
               break;
         }
      } else {
            int iCurrentIndex=0;
            // array values, loop thru and set them from VarData, pulling a typecast out each time
            for ( int i=0; i<iElements; i++ ) {
               switch ( iVarType ) {
                  case VariantCast.kByteClass:
                     FlatDataVal.SetByte8(((Byte)((Object[])VarData)[i]).byteValue(), i*kSIZEOF_BYTE);
                     break;
                  case VariantCast.kShortClass:
                     FlatDataVal.SetShort16(((Short)((Object[])VarData)[i]).shortValue(), i*kSIZEOF_SHORT);
                     break;
                  case VariantCast.kIntegerClass:
                     FlatDataVal.SetInt32(((Integer)((Object[])VarData)[i]).intValue(), i*kSIZEOF_INT);
                     break;
                  case VariantCast.kLongClass:
                     FlatDataVal.SetLong64(((Long)((Object[])VarData)[i]).longValue(), i*kSIZEOF_LONG);
                     break;
                  case VariantCast.kFloatClass:
                     FlatDataVal.SetFloat32(((Float)((Object[])VarData)[i]).floatValue(), i*kSIZEOF_FLOAT);
                     break;
                  case VariantCast.kDoubleClass:
                     FlatDataVal.SetDouble64(((Double)((Object[])VarData)[i]).doubleValue(), i*kSIZEOF_DOUBLE);
                     break;
                  case VariantCast.kStringClass:

                     int iCurrentLength = Array.getLength( (byte[])Strings[i] );
                     FlatDataVal.SetNBytes((byte[])Strings[i], iCurrentLength, iCurrentIndex);
                     //overwrite the skipped leading bytes with the string length
                     FlatDataVal.SetInt32( (iCurrentLength-4)/2, iCurrentIndex );
                     iCurrentIndex += iCurrentLength;
                     break;

               }
            }
      }

      return FlatDataVal;
   }


   /*
    * Returns the Data field byte size given a flex type.
    * pbDynamic, if given, is set to whether the size depends on the data.
    */
   static int FTSGetDataSize(short ft, ObjectWrapper pbDynamic) {
      int iSize=0;

      // if simple elt type
      if ( ft<=kFD_LastSimpleType ) {
         // get simple size from the size bits of the typecode
         switch ( ft&kFD_TypeSizeMask ) {
            case kFD_0ByteTypes  : iSize=0; break;
            case kFD_1ByteTypes  : iSize=1; break;
            case kFD_2ByteTypes  : iSize=2; break;
            case kFD_4ByteTypes  : iSize=4; break;
            case kFD_8ByteTypes  : iSize=8; break;
            case kFD_16ByteTypes : iSize=16; break;
            case kFD_32ByteTypes : iSize=32; break;
            default:
               Assertion.Assert(false);  // borked typecode mask;
         }
         if ( pbDynamic != null ) pbDynamic.setValue(new Boolean(false));
         return iSize;
      }else {
         // wrap the 16 bit typecode in a temporary buffer
         byte[] pByteConversion = new byte[4];
         DataRef pFlexTypeStr = new DataRef( new ObjectWrapper(pByteConversion), 0 );
         pFlexTypeStr.SetShort16(ft);
         // no data is available, so give it null
         iSize = FTSGetDataSize(pFlexTypeStr, null, pbDynamic);
      }

      return iSize;
   }


   /*
    * Returns the Data field byte size given a flex type string.
    * pbDynamic is set to true if the data size is dependent on the data itself, false otherwise.
    * If the size is dynamic, ppData must point at a valid Data field to get the full size.
    */
   static int FTSGetDataSize(DataRef pfts, DataRef ppData, ObjectWrapper pbDynamic)
   {
      int iSize=0;
      // set the function's return value for the dynamic reference
      boolean bDynamic = false;
      // local dataref copy
      DataRef pData=null;
      if ( ppData != null  ) {
         pData = ppData.NewRef(0);
      }
      // make sure pfts points to a valid root element
      Assertion.Assert(FTSGetEltType(pfts) == 0);
      short ft = FTSGetEltData(pfts);

      // if simple elt type
      if ( ft<=kFD_LastSimpleType ) {
         iSize = FTSGetDataSize(ft, pbDynamic);
      } else {
         switch ( ft ) {
            case kFD_SpecialTypes: {
               // array
               bDynamic = true;
               int iRecordNDims = FTSGetArrayNDims(pfts);

               // one 32 bit dimension size per dimension
               iSize = kSIZEOF_INT*iRecordNDims;

               // if we have a pData to read from
               if ( pData!=null ) {
                  int iTotalElts=1;

                  for ( int i=0; i<iRecordNDims; i++ ) {
                     iTotalElts *= pData.GetInt32();
                     pData.IncrementIndex(kSIZEOF_INT);
                  }
                  // if there's no elements, then get out quickly
                  if ( iTotalElts == 0 ) {
                     if ( pbDynamic != null ) pbDynamic.setValue(new Boolean(bDynamic));
                     return iSize;
                  }

                  Assertion.Assert(iTotalElts < kFD_SuspiciouslyLarge);

                  ObjectWrapper pbDynamicElt = new ObjectWrapper(new Boolean(false));
                  DataRef pEltFTS = FDGetBaseFTS( FTSGetArrayFD(pfts) );

                  int iSizeElt = FTSGetDataSize(pEltFTS, pData, pbDynamicElt);

                  if ( ((Boolean)pbDynamicElt.getValue()).booleanValue() ) {
                     // dynamic elts: size each one
                     iSize += iSizeElt;
                     for ( int i=1; i<iTotalElts; i++ ) {
                        pData.IncrementIndex(iSizeElt);
                        iSizeElt = FTSGetDataSize(pEltFTS, pData, pbDynamicElt);
                        iSize += iSizeElt;
                     }
                  } else {
                     // non dynamic elts cause iSizeElt is a constant
                     iSize += iSizeElt*iTotalElts;
                  }
               }
               break;
            }
            case kFD_SpecialTypes+1: {
               // cluster: iterate on it, return the sum
               DataRef pType = FTSGetClustEltFD0(pfts);
               int i = FTSGetClustNElts(pfts);
               ObjectWrapper pbDynamicElt;
               int iSizeElt=0;

               pbDynamicElt = new ObjectWrapper(new Boolean(true));
               while ( i>0 ) {
                  iSizeElt = FTSGetDataSize(FDGetBaseFTS(pType), pData, pbDynamicElt);

                  iSizeElt = RTM2(iSizeElt);
                  bDynamic |= ((Boolean)pbDynamicElt.getValue()).booleanValue();

                  if ( pData != null ) {
                     pData.IncrementIndex(iSizeElt);
                  }
                  pType = FDGetNextFDPtr(pType);
                  iSize += iSizeElt;
                  i--;
               }
               break;
            }
            case kFD_1ByteVectors:
               bDynamic = true;
               // stored as a 32 bit int length, followed by binary string
               iSize = kSIZEOF_INT;

               if ( pData!=null ) {   // can we check the size
                  Assertion.Assert(pData.GetInt32()<kFD_SuspiciouslyLarge);

                  iSize += pData.GetInt32();
               }
               break;
            case kFD_1ByteVectors+2:
               // embedded packet
               bDynamic = true;
               if ( pData!=null ) {
                  iSize = FDGetPacketSize(pData);
               } else {
                  iSize = kSIZEOF_INT;
               }
               break;
            case kFD_2ByteVectors:
               bDynamic = true;
               // stored as a 32 bit int length, followed by unicode string
               iSize = kSIZEOF_INT;
               if ( pData!=null ) {
                  Assertion.Assert(pData.GetInt32()<kFD_SuspiciouslyLarge);

                  iSize += pData.GetInt32() * 2;  // *2 for unicode
               }
               break;
            default:
               Assertion.Assert(false);
               break;
         }

         if ( pbDynamic != null ) pbDynamic.setValue(new Boolean(bDynamic));
      }

      return iSize;
   }


   /*
    * Checks that a FlexData packet is intact: walks the packet and compares
    * the walked length with the length stored at its head.
    * Options: 1 = expect the remaining bytes to be exhausted,
    *          2 = check the data field too,
    *          4 = store the computed size instead of comparing it.
    */
   static int FDCheckSize(DataRef pfd, int iRemaining, int iOpts)
   {
      // Returns:  -1 on error, or number of bytes used on success.
      DataRef pBaseFTS = new DataRef(new ObjectWrapper(new byte[0]), 0);
      ObjectWrapper ppBaseFTS = new ObjectWrapper(pBaseFTS);
      int iPacketSize=0;
      int iSize=0;
      int iTopSize = iRemaining;
      DataRef pEat = pfd.NewRef(0);
      int iSubOpts = iOpts&~CHECKSIZEOPTIONS.kFD_CSMustMatchRemaining;

      if ( iRemaining<kSIZEOF_INT ) {
         Assertion.Assert(false);  // not enough data to continue
         return -1;
      }

      iRemaining -= kSIZEOF_INT;
      pEat.IncrementIndex(kSIZEOF_INT);
      Assertion.Assert(iRemaining>=0);
      iPacketSize = kSIZEOF_INT;
      iSize = FTSCheckSize(pEat, iRemaining, iSubOpts, ppBaseFTS);
      if ( iSize<0 ) {
         Assertion.Assert(false);  // borked FTS; no go
         return -1;
      }
      iRemaining -= iSize;
      pEat.IncrementIndex(iSize);
      Assertion.Assert(iRemaining>=0);
      iPacketSize += iSize;

      if ( (iOpts&CHECKSIZEOPTIONS.kFD_CSCheckData) != 0 ) {
         iSize = FTSCheckDataSize((DataRef)ppBaseFTS.getValue(), pEat, iRemaining, iSubOpts);
         if ( iSize<0 ) {
            Assertion.Assert(false);   // borked FTS Data Packet; no go
            return -1;
         }
         iSize = RTM2(iSize);
         iRemaining -= iSize;
         pEat.IncrementIndex(iSize);
         Assertion.Assert(iRemaining>=0);
         iPacketSize += iSize;
      }

      if ( (iOpts&CHECKSIZEOPTIONS.kFD_CSFixSizes) != 0 ) {
         pfd.SetInt32(iPacketSize);
      } else {
         // check to make sure iPacketSize matches the 32 bits at beginning of fd.
         if ( pfd.GetInt32() != iPacketSize ) {
            Assertion.Assert(false);
            return -1;
         }
      }
      if ( ((iOpts&CHECKSIZEOPTIONS.kFD_CSMustMatchRemaining) != 0) && (iRemaining != 0) ) {
         Assertion.Assert(false);   // bytes left over at end of fd
         return -1;
      }

      return iPacketSize;
   }


   /*
    * Walks the elements of an FTS, checking sizes of attached packets.
    * The base element found is stored in pBaseFTS.
    */
   static int FTSCheckSize(DataRef pfts, int iRemaining, int iOpts, ObjectWrapper pBaseFTS)
   {
      // Returns:  -1 on error, 0 for an unknown element, or the FTS size
      short ft = 0;
      // dummy dataref copy
      DataRef pEat = pfts.NewRef(0);

      do {
         if ( iRemaining<kSIZEOF_SHORT ) {
            Assertion.Assert(false);   // iRemaining not large enough
            return -1;
         }

         ft = FTSGetElt(pEat);
         iRemaining -= kSIZEOF_SHORT;
         pEat.IncrementIndex(kSIZEOF_SHORT);
         Assertion.Assert(iRemaining>=0);

         switch ( FTSGetEltType(ft) ) {
            case FLEXELTTYPE.kFD_Reserved1Elt:
               break;
            case FLEXELTTYPE.kFD_FTElt:
               pBaseFTS.setValue(pEat.NewRef(-kSIZEOF_SHORT));  // move back one short to grab the FTS

               switch ( FTSGetEltData(ft) ) {
                  case kFD_SpecialTypes:
                     // array of stuff
                     if ( iRemaining<kSIZEOF_SHORT ) {
                        Assertion.Assert(false);  // not enough data for ndims
                        return -1;
                     }
                     int iDims = ((int)(pEat.GetShort16()));
                     iRemaining -= kSIZEOF_SHORT;
                     pEat.IncrementIndex(kSIZEOF_SHORT);
                     Assertion.Assert(iRemaining>=0);

                     if ( iDims>kFD_MaxArrDims ) {
                        Assertion.Assert(false);   // absurdly many dimensions
                        return -1;
                     }
                     // read type elt
                     int iOptElt = iOpts&~CHECKSIZEOPTIONS.kFD_CSCheckData;
                     int iSize = FDCheckSize(pEat, iRemaining, iOptElt);

                     if ( iSize<0 ) {
                        Assertion.Assert(false);   // pass on error
                        return -1;
                     }
                     iRemaining -= iSize;
                     pEat.IncrementIndex(iSize);
                     Assertion.Assert(iRemaining>=0);
                     break;
                  case kFD_SpecialTypes+1: {
                     // cluster
                     // read num elts
                     if ( iRemaining<kSIZEOF_SHORT ) {
                        Assertion.Assert(false);  // not enough data for elts
                        return -1;
                     }

                     short iElts = pEat.GetShort16();
                     iRemaining -= kSIZEOF_SHORT;
                     pEat.IncrementIndex(kSIZEOF_SHORT);
                     Assertion.Assert(iRemaining>=0);

                     iOptElt = iOpts&~CHECKSIZEOPTIONS.kFD_CSCheckData;
                     for ( int i=0;i<iElts; i++ ) {
                        iSize = FDCheckSize(pEat, iRemaining, iOptElt);

                        if ( iSize<0 ) {
                           Assertion.Assert(false);
                           return -1;
                        }
                        iRemaining -= iSize;
                        pEat.IncrementIndex(iSize);
                        Assertion.Assert(iRemaining>=0);
                     }
                     break;
                  }
                  default:
                     if ( FTSGetEltData(ft) > kFD_Max ) {
                        return 0;
                     }
               }
               break;

            case FLEXELTTYPE.kFD_AttrElt :
               int iSize = FDCheckSize(pEat, iRemaining, iOpts|CHECKSIZEOPTIONS.kFD_CSCheckData);

               if ( iSize<0 ) {
                  Assertion.Assert(false);
                  return -1;
               }
               iRemaining -= iSize;
               pEat.IncrementIndex(iSize);
               Assertion.Assert(iRemaining>=0);
               break;
            default:
               return 0;
         }
      } while ( FTSGetEltType(ft) != 0 );

      Assertion.Assert(pEat.GreaterThan(pfts));
      return (pEat.Difference(pfts));
   }


   /*
    * Checks the size of a data field of the given base FTS.
    * Returns -1 on error, otherwise the number of bytes used.
    */
   static int FTSCheckDataSize(DataRef pBaseFTS, DataRef ppEat, int iRemaining, int iOpts)
   {
      DataRef pEat = ppEat.NewRef(0);
      short ft = FTSGetElt(pBaseFTS);
      int iSize=0;
      Assertion.Assert(FTSGetEltType(ft) == 0);

      ObjectWrapper pbDynamic = new ObjectWrapper(new Boolean(false));
      iSize = FTSGetDataSize(pBaseFTS, null, pbDynamic);

      if ( !((Boolean)pbDynamic.getValue()).booleanValue() ) {
            if ( iSize<0 || iSize>iRemaining ) {
               Assertion.Assert(false);   // error
               return -1;
            }
            iRemaining -= iSize;
            pEat.IncrementIndex(iSize);
            Assertion.Assert(iRemaining>=0);
      } else {
         switch ( FTSGetEltData(ft) ) {
            case kFD_SpecialTypes:
               // arrays
               iSize=0;
               int iDims = FTSGetArrayNDims(pBaseFTS);
               if ( iDims<0 || iDims>kFD_MaxArrDims ) {
                  Assertion.Assert(false);
                  return -1;
               }
               iSize = kSIZEOF_INT * iDims;

               long lTotalElts = 1;
               for ( int i=0; i<iDims; i++ ) {
                  // get sizes
                  if ( iRemaining<kSIZEOF_INT ) {
                     Assertion.Assert(false);
                     return -1;
                  }

                  int iDimSize = pEat.GetInt32();
                  if ( iDimSize<0 ) {
                     Assertion.Assert(false);
                     return -1;
                  }
                  lTotalElts *= iDimSize;
                  if ( lTotalElts > Integer.MAX_VALUE ) {
                     Assertion.Assert(false);
                     return -1;
                  }
                  iRemaining -= kSIZEOF_INT;
                  pEat.IncrementIndex(kSIZEOF_INT);
                  Assertion.Assert(iRemaining>=0);
               }
               int iTotalElts = (int)lTotalElts;
               if ( iTotalElts == 0 ) {
                  break;
               }

               ObjectWrapper pbDynamicElt = new ObjectWrapper(new Boolean(true));
               DataRef pEltFTS = FDGetBaseFTS( FTSGetArrayFD(pBaseFTS) );
               int iSizeElt = FTSGetDataSize(pEltFTS, pEat, pbDynamicElt);

               if ( ((Boolean)pbDynamicElt.getValue()).booleanValue() ) {
                  if ( iSizeElt<0 || iSizeElt>iRemaining ) {
                     Assertion.Assert(false);
                     return -1;
                  }
                  iRemaining -= iSizeElt;
                  pEat.IncrementIndex(iSizeElt);
                  Assertion.Assert(iRemaining>=0);
                  iSize += iSizeElt;

                  for ( int i=1; i<iTotalElts; i++ ) {
                     // for each successive element, call check FTS data size
                     iSizeElt = FTSCheckDataSize(pEltFTS, pEat, iRemaining, iOpts);

                     if ( iSizeElt<0 ) {
                        Assertion.Assert(false);
                        return -1;
                     }
                     iRemaining -= iSizeElt;
                     pEat.IncrementIndex(iSizeElt);
                     Assertion.Assert(iRemaining>=0);
                     iSize += iSizeElt;
                  }
               } else {
                  // non dynamic elts cause iSizeElt is a constant
                  if ( iSizeElt<0 || ((long)iSizeElt * iTotalElts) > iRemaining ) {
                     Assertion.Assert(false);
                     return -1;
                  }
                  iSize += iSizeElt*iTotalElts;
                  iRemaining -= iSizeElt * iTotalElts;
                  pEat.IncrementIndex(iSizeElt);
                  Assertion.Assert(iRemaining>=0);
               }

               return iSize;
            case kFD_SpecialTypes+1: {
               // cluster: iterate on it, return the sum
               DataRef pType = FTSGetClustEltFD0(pBaseFTS);
               int i = FTSGetClustNElts(pBaseFTS);
               iSize=0;
               while ( i>0 ) {
                  iSizeElt = FTSCheckDataSize( FDGetBaseFTS(pType), pEat, iRemaining, iOpts);
                  if ( iSizeElt<0 ) {
                     Assertion.Assert(false);
                     return -1;
                  }
                  // round up for alignment
                  iSizeElt = RTM2(iSizeElt);

                  iRemaining -= iSizeElt;
                  pEat.IncrementIndex(iSizeElt);
                  Assertion.Assert(iSizeElt>=0);
                  pType = FDGetNextFDPtr(pType);
                  iSize += iSizeElt;
                  i--;
               }
               break;
            }
            case kFD_1ByteVectors+2:
               // embedded packet with data
               iSize = FDCheckSize(pEat, iRemaining, iOpts|CHECKSIZEOPTIONS.kFD_CSCheckData);
               if ( iSize<0 ) {
                  Assertion.Assert(false);
                  return -1;
               }
               iRemaining -= iSize;
               pEat.IncrementIndex(iSize);
               Assertion.Assert(iRemaining>=0);
               break;
            case kFD_1ByteVectors+3:
               // embedded packet without data
               iSize = FDCheckSize(pEat, iRemaining, iOpts&~CHECKSIZEOPTIONS.kFD_CSCheckData);
               if ( iSize<0 ) {
                  Assertion.Assert(false);
                  return -1;
               }
               iRemaining -= iSize;
               pEat.IncrementIndex(iSize);
               Assertion.Assert(iRemaining>=0);
               break;
            case kFD_1ByteVectors:
               if ( iRemaining<kSIZEOF_INT ) {
                  Assertion.Assert(false);
                  return -1;
               }
               int iByteLen = pEat.GetInt32();
               if ( iByteLen<0 || iByteLen>iRemaining-kSIZEOF_INT ) {
                  Assertion.Assert(false);
                  return -1;
               }
               iSize = kSIZEOF_INT + iByteLen;
               iRemaining -= iSize;
               pEat.IncrementIndex(iSize);
               Assertion.Assert(iRemaining>=0);
               break;
         case kFD_2ByteVectors:
            if ( iRemaining<kSIZEOF_INT ) {
               Assertion.Assert(false);
               return -1;
            }
            int iCharLen = pEat.GetInt32();
            if ( iCharLen<0 || iCharLen>(iRemaining-kSIZEOF_INT)/2 ) {
               Assertion.Assert(false);
               return -1;
            }
            iSize = kSIZEOF_INT + iCharLen * 2;
            iRemaining -= iSize;
            pEat.IncrementIndex(iSize);
            Assertion.Assert(iRemaining>=0);

            break;
            default:
               Assertion.Assert(false);
               return -1;
         }
      }

      return iSize;
   }


   /*
    * Returns the size of the FTS, not including encapsulation type and length,
    * but including the terminating element.
    */
   static int FTSGetFTSSize(DataRef pfts)
   {
      // iterate until the base element
      DataRef pfts2 = FTSGetBaseFTS(pfts);

      // step one more to count the base element too
      pfts2 = FTSGetNextElt(pfts2, null);

      return pfts2.Difference(pfts);
   }


   /*
    * FTSGetFTSEltSize
    * Returns the byte size of the single FTS element at pfts,
    * including any packets attached to it.
    */
   static int FTSGetFTSEltSize(DataRef pfts)
   {
      int iSize=kSIZEOF_SHORT;
      short fet,ft = FTSGetElt(pfts);

      fet = FTSGetEltType(ft);
      switch ( fet ) {
         case FLEXELTTYPE.kFD_Reserved1Elt:
            break;
         case FLEXELTTYPE.kFD_FTElt:
            switch (FTSGetEltData(ft)) {
               case kFD_SpecialTypes:  {   // arrays
                  // ndims plus the element type packet
                  iSize += kSIZEOF_SHORT + FDGetPacketSize( FTSGetArrayFD(pfts) );
                  return iSize;
               }
               case kFD_SpecialTypes+1: {   // cluster
                  // get last element, its position in the cluster plus its size
                  DataRef pType = FTSGetClustEltFDN(pfts, FTSGetClustNElts(pfts)-1);

                  iSize = pType.Difference(pfts) + FDGetPacketSize( pType );
                  return iSize;
               }
               default:
                  return iSize;
            }
         case FLEXELTTYPE.kFD_AttrElt: {
            iSize += FDGetPacketSize(pfts.NewRef(kSIZEOF_SHORT));

            break;
         }
         default:
            Assertion.Assert(false);   // unknown element type
            iSize=0;
            break;
      }
      return iSize;
   }


   /*
    * This is strictly for walking the FTS of a given Flex data set.
    * Does not jump into clusters or packets.
    * pft, if not null, receives the element at the returned position.
    * Returns null if pfts is null.
    */
   static DataRef FTSGetNextElt(DataRef pfts, ObjectWrapper pft)
   {
      if ( pfts != null ) {
         DataRef pReturnval = pfts.NewRef(FTSGetFTSEltSize(pfts));

         if ( pft != null ) {
            pft.setValue(new Short(FTSGetElt(pReturnval)));
         }
         return pReturnval;
      }
      return null;
   }


   /*
    * FTSGetBaseFTS
    * given a pfts, return the first element with element type 0,
    * which is the base element. This function doesn't jump into clusters;
    * do not pass packets.
    */
   static DataRef FTSGetBaseFTS(DataRef pfts)
   {
      DataRef pReturnval = pfts.NewRef(0);
      ObjectWrapper ft = new ObjectWrapper(new Short(FTSGetElt(pfts)));

      while ( FTSGetEltType(((Short)ft.getValue()).shortValue()) != 0 ) {
         pReturnval = FTSGetNextElt(pReturnval, ft);
      }

      return pReturnval;
   }


   /*
    * Returns the position of the attribute element AttrID,
    * or null if it is not found before the base element.
    */
   static DataRef FTSGetAttributeFTS(DataRef pfts, FLEXATTR AttrID)
   {
      // make the ft we're looking for tcid
      short ftFind = FTSMakeTCID(FLEXELTTYPE.kFD_AttrElt, AttrID.GetValue());
      ObjectWrapper ft = new ObjectWrapper(new Short(FTSGetElt(pfts)));
      DataRef pReturnVal = pfts.NewRef(0);

      while ( FTSGetEltType(((Short)ft.getValue()).shortValue()) != 0 ) {
         // does this tcid match the attr in question
         if ( ((Short)ft.getValue()).shortValue() == ftFind ) return pReturnVal;
         // no match so try next
         pReturnVal = FTSGetNextElt(pReturnVal, ft);
      }

      return null;
   }


   /*
    * Returns the position of the user-named attribute whose name equals str,
    * or null if there is none.
    */
   static DataRef FTSGetAttributeFTS(DataRef pfts, String str)
   {
      // make the ft we're looking for tcid
      short ftFind = FTSMakeTCID(FLEXELTTYPE.kFD_AttrElt, FLEXATTR.kFD_AtUserNamed.GetValue());
      ObjectWrapper ft = new ObjectWrapper(new Short(FTSGetElt(pfts)));
      DataRef pfts2 = pfts.NewRef(0);
      // there's no point in getting the string length more than once...
      int iStrLen = str.length();

      DataRef namefts = null;
      // byte offsets from the name attribute to the string length and to the string text
      final int kOffsetToStr = kSIZEOF_SHORT + kSIZEOF_INT + kSIZEOF_SHORT;
      final int kOffsetToStrText = kOffsetToStr + kSIZEOF_INT;

      while ( FTSGetEltType(((Short)ft.getValue()).shortValue()) != 0 ) {
         // does this tcid match the attr in question
         if ( ((Short)ft.getValue()).shortValue() == ftFind ) {
            // skip the attr header and look for its name attribute
            namefts = FTSGetAttributeFTS(pfts2.NewRef(kSIZEOF_SHORT + kSIZEOF_INT), FLEXATTR.kFD_AtName);
            if ( namefts != null ) {
               // type of the name: binary or unicode string
               short TCID = namefts.GetShort16(kSIZEOF_SHORT + kSIZEOF_INT);

               if ( (TCID == kFD_1ByteVectors)
                    || (TCID == kFD_2ByteVectors) ) {
                  //check if iStrLen == string length before building a String
                  if ( namefts.GetInt32(kOffsetToStr) == iStrLen ) {
                     String sAttrName = null;

                     char[] cAttrNameNT;

                     if ( TCID == kFD_1ByteVectors ) {
                        sAttrName = new String(namefts.GetNBytes(iStrLen, kOffsetToStrText));
                     }

                     // if string's unicode, then the following is necessary
                     else {
                        cAttrNameNT = new char[iStrLen + 1];
                        for ( int i = 0; i < iStrLen; i++ ) {
                           cAttrNameNT[i] = (char)namefts.GetShort16(kOffsetToStrText + 2 * i);
                        }
                        sAttrName = new String(cAttrNameNT, 0, iStrLen);
                     }

                     //compare strings: if attribute passed in = attr in stream, return it
                     if ( (str.equals(sAttrName)) ) {
                        namefts.IncrementIndex(kSIZEOF_SHORT + kSIZEOF_INT);
                        return pfts2;
                     }
                  }
               }
            }
         }
         // no match so try next
         pfts2 = FTSGetNextElt(pfts2, ft);
      }      // end while

      return null;
   }


   /*
    * Calls FTSGetAttributeFTS, then moves past the element
    * to return an FD pointer.
    */
   static DataRef FTSGetAttributeFD(DataRef pfts, FLEXATTR AttrID)
   {
      DataRef pafts = FTSGetAttributeFTS(pfts, AttrID);

      if ( pafts != null ) {
         pafts.IncrementIndex(kSIZEOF_SHORT);
      }
      return pafts;
   }


   /*
   Same as above, but takes an attribute name instead of an AttrID. */
   static DataRef FTSGetAttributeFD(DataRef pfts, String str)
   {
      DataRef pafts = FTSGetAttributeFTS(pfts, str);

      if ( pafts != null ) {
         pafts.IncrementIndex(kSIZEOF_SHORT);
      }
      return pafts;
   }


   /*
    * Returns a DataRef positioned at the data field that follows the FTS of pfd.
    */
   static DataRef FDGetDataPtr(DataRef pfd)
   {
      DataRef pfts = FDGetFTSPtr(pfd);

      pfts.IncrementIndex(FTSGetFTSSize(pfts));
      return (pfts);
   }


   /*
    * Does it have data?
    * make sure pfd is positioned on the actual fd, which is to say its length
    */
   static boolean FDHasData(DataRef pfd)
   {
      Assertion.Assert(pfd.Difference(FDGetDataPtr(pfd)) >= -pfd.GetInt32());

      return FDGetDataPtr(pfd).LessThan(pfd, pfd.GetInt32());
   }


   /*
    * Returns the size of the data field of pfd.
    * See FTSGetDataSize for the meaning of pData.
    */
   static int FDGetDataSize(DataRef pfd, DataRef pData)
   {
      return FTSGetDataSize( FDGetBaseFTS(pfd), pData, null);
   }


   /*
    * Gets you the base element of the fts of pfd.
    */
   static DataRef FDGetBaseFTS(DataRef pfd)
   {
      DataRef pfts = FDGetFTSPtr(pfd);
      ObjectWrapper ft = new ObjectWrapper(new Short(FTSGetElt(pfts)));

      while ( FTSGetEltType(((Short)ft.getValue()).shortValue()) != 0 ) {
         pfts = FTSGetNextElt(pfts, ft);
      }

      return pfts;
   }


   /*
    * Copies iCount elements of the simple type ft from pSrc to pDest.
    */
   static void FDCopyBlock(DataRef pDest, DataRef pSrc, int iCount, short ft)
   {
      int iSwapEltSize = FTSGetSwapSize(ft);
      int iSwapElts = iCount;

      if ( (ft == FLEXTYPE.kFD_C4) || (ft == FLEXTYPE.kFD_C8) ) {
         // these types are copied as two elements each, of half the size
         iSwapElts *= 2;
         iSwapEltSize /= 2;
      }
      FDCopySwap(pDest, pSrc, iSwapElts, iSwapEltSize);
   }


   /*
    * Copies iCount elements of iSize bytes from pSrc to pDest.
    */
   static void FDCopySwap(DataRef pDest, DataRef pSrc, int iCount, int iSize)
   {
      byte buffer[] = pSrc.GetNBytes(iCount * iSize);

      pDest.SetNBytes(buffer, iCount * iSize);
   }


   /*
    * returns the element size in bytes that FDCopySwap needs.
    */
   static int FTSGetSwapSize(short ft)
   {
      int iSize=0;

      Assertion.Assert(ft <= kFD_LastSimpleType);

      switch ( ft&kFD_TypeSizeMask ) {
      case kFD_1ByteTypes  : iSize=1 ; break;
      case kFD_2ByteTypes  : iSize=2 ; break;
      case kFD_4ByteTypes  : iSize=4 ; break;
      case kFD_8ByteTypes  : iSize=8 ; break;
      case kFD_16ByteTypes : iSize=16; break;
      case kFD_32ByteTypes : iSize=32; break;
      default:
         Assertion.Assert(false);  // borked typecode mask;
         iSize = 0;
      }
      return iSize;
   }


   /*
    * copies an entire fd packet.
    */
   static void FDCopyPacket(DataRef pfdDest, DataRef pfdSrc)
   {
      FDCopySwap(pfdDest, pfdSrc, 1, FDGetPacketSize(pfdSrc));
   }


   /*
    * returns the type data of the base element in pfd
    */
   static short FDGetBaseType(DataRef pfd)
   {
      short ft = FTSGetElt( FDGetBaseFTS(pfd) );

      return FTSGetEltData(ft);
   }


   static void FDDumpPacket(DataRef pfd, DataRef pData, int iLevel)
   {
   }


   /*
    * FDGetPacketSize
    * returns the packet size stored in the first 4 bytes.
    */
final   static int FDGetPacketSize(DataRef fdp)
   {
       Assertion.Assert(fdp.GetInt32()<kFD_SuspiciouslyLarge);
       return fdp.GetInt32();
   }


   /*
    * FDGetFTSPtr
    * returns a pointer to the first element of the fts
    */
final   static DataRef FDGetFTSPtr(DataRef pfd)
   {
       return pfd.NewRef(kSIZEOF_INT);
   }


   /*
    * FDGetNextFDPtr
    * returns fdptr to the fd next to pfd
    */
final   static DataRef FDGetNextFDPtr(DataRef pfd)
   {
       return pfd.NewRef(FDGetPacketSize(pfd));
   }


   /*
   FTSGetClustNElts
   args:
      pfts: fts pointing to a cluster
   returns the number of elements in that cluster. */
final   static short FTSGetClustNElts(DataRef pfts)
   {
       Assertion.Assert(FTSGetElt(pfts) == FTSMakeTCID(FLEXELTTYPE.kFD_FTElt, (short)(kFD_SpecialTypes+1)));
       return pfts.GetShort16(2);
   }


   /*
    * FTSGetClustEltFD0
    * get the 0 elt of a cluster
    */
final   static DataRef FTSGetClustEltFD0(DataRef pfts)
   {
       Assertion.Assert(FTSGetElt(pfts) == FTSMakeTCID(FLEXELTTYPE.kFD_FTElt, (short)(kFD_SpecialTypes+1)));
       Assertion.Assert(FTSGetClustNElts(pfts) > 0);
       return pfts.NewRef(kSIZEOF_INT);
   }


   /*
    * get the n'th element of a cluster given the fts to the cluster
    * if nElt >= FTSGetClustNElts(pfts), then Assert()
    */
final   static DataRef FTSGetClustEltFDN(DataRef pfts, int nElt)
   {
       DataRef fdp;

       Assertion.Assert(FTSGetElt(pfts) == FTSMakeTCID(FLEXELTTYPE.kFD_FTElt, (short)(kFD_SpecialTypes+1)));
       Assertion.Assert(FTSGetClustNElts(pfts) > nElt);

       fdp = FTSGetClustEltFD0(pfts);
       while (nElt > 0) {
            fdp = FDGetNextFDPtr(fdp);
           nElt--;
       }

       return fdp;
   }


   /*
    * FTSGetArrayNDims
    * extract the nDims field from an fts that's an array.
    */
final   static int FTSGetArrayNDims(DataRef pfts)
   {
       Assertion.Assert(FTSGetElt(pfts) == FTSMakeTCID(FLEXELTTYPE.kFD_FTElt, kFD_SpecialTypes));
       return pfts.GetShort16(2);
   }


   /*
    * FTSGetArrayFD
    * returns an fdp of the subtype of the array at position pfts
    */
final   static DataRef FTSGetArrayFD(DataRef pfts)
   {
       Assertion.Assert(FTSGetElt(pfts) == FTSMakeTCID(FLEXELTTYPE.kFD_FTElt, kFD_SpecialTypes));
       return pfts.NewRef(kSIZEOF_INT);
   }


   /*
    * returns the tcid at pfts
    */
final   static short FTSGetElt(DataRef pfts)
   {
      Assertion.Assert( (pfts.GetShort16() & kFD_EltDataMask) < kFD_Max );

      return pfts.GetShort16();
   }


   /*
    * FTSGetEltType
    * same as above, but returns only the element type.
    */
final   static short FTSGetEltType(DataRef pfts)
   {
      Assertion.Assert( (pfts.GetShort16() & kFD_EltDataMask) < kFD_Max );

      return FTSGetEltType(FTSGetElt(pfts));
   }


   /*
    * FTSGetEltData
    * same as above, but returns only the element data.
    */
final   static short FTSGetEltData(DataRef pfts)
   {
      Assertion.Assert( (pfts.GetShort16() & kFD_EltDataMask) < kFD_Max );

      return FTSGetEltData(FTSGetElt(pfts));
   }


   /*
    * FTSGetFlexType
    * returns the flex type at pfts, asserting it has no element type bits
    */
final   static short FTSGetFlexType(DataRef pfts)
   {
      short ft = pfts.GetShort16();

      Assertion.Assert( (ft&kFD_EltTypeMask) == 0 );
      Assertion.Assert( ft < kFD_Max );

      return ft;
   }


   /*
    * FTSGetEltType
    * returns the type of elt, the high 3 bits.
    */
final   static short FTSGetEltType(short tcid) { return (short)(tcid&~kFD_Max); }


   /*
    * FTSGetEltData
    * returns the data of the tcid, the lower 13 bits.
    */
final   static short FTSGetEltData(short tcid) { return (short)(tcid&kFD_Max); }


   /*
    * FTSMakeTCID
    * returns a new tcid given the sEltType and sEltData.
    */
final   static short FTSMakeTCID(short sEltType, short sEltData)
   {
      Assertion.Assert((sEltType&kFD_Max) == 0);
      Assertion.Assert((sEltData&~kFD_Max) == 0);
      return (short)(sEltType|sEltData);
   }


   /*
    * returns all of the user-named attribute names as a String[];
    * the array is empty if there are no attributes.
    */
final   static String[] FTSGetAttributeNames(DataRef pfts)
   {
      short ftFind = FTSMakeTCID((short)0x4000, FLEXATTR.kFD_AtUserNamed.GetValue());
      short ft = FTSGetElt(pfts);
      long lCount = 0;
      Vector names = new Vector();

      while ( FTSGetEltType(ft) != 0 ) {
            if ( ft == ftFind ) {
                  // get the attribute, then read the name, just as FTSGetAttributeFTS(String) does.

                  final int kOffsetToStr = kSIZEOF_SHORT + kSIZEOF_INT + kSIZEOF_SHORT;
                  final int kOffsetToStrText = kOffsetToStr + kSIZEOF_INT;
                  DataRef namefts = null;

                  namefts = FTSGetAttributeFTS(pfts.NewRef(kSIZEOF_SHORT + kSIZEOF_INT), FLEXATTR.kFD_AtName);

                  if ( namefts != null && namefts.GetShort16(kSIZEOF_SHORT + kSIZEOF_INT) == kFD_1ByteVectors ) {
                        long lStrLen;
                        lStrLen = namefts.GetInt32(kOffsetToStr);
                        String s = new String( namefts.GetNBytes( (int)lStrLen, kOffsetToStrText) );

                        names.insertElementAt(s, 0);
                        lCount++;
                  } else if ( namefts != null && namefts.GetShort16(kSIZEOF_SHORT + kSIZEOF_INT) == kFD_2ByteVectors ) {
                        // a unicode name, read as FTSGetAttributeFTS(String) does
                        char[] cAttrName = new char[namefts.GetInt32(kOffsetToStr)];
                        for ( int i = 0; i < cAttrName.length; i++ ) {
                           cAttrName[i] = (char)namefts.GetShort16(kOffsetToStrText + 2 * i);
                        }
                        names.insertElementAt(new String(cAttrName), 0);
                        lCount++;
                  } else
                  {
                     break;
                  }
            }

            ObjectWrapper ftout = new ObjectWrapper(new Short(ft));

            pfts = FTSGetNextElt(pfts, ftout);
            ft = ((Short)ftout.getValue()).shortValue();
      }

      Object[] objnames = names.toArray();

      String[] strnames = new String[objnames.length];

      for ( int j = 0; j < strnames.length; j++ ) {
            strnames[j] = (String)objnames[j];
      }

      return strnames;
   }


   /*
    * RTM2
    * rounds i up to the next multiple of 2.
    */
final   static int RTM2(int i)
   {
      return (i+1)&(~1);
   }


    final static int kSIZEOF_BYTE	   = 1;
    final static int kSIZEOF_SHORT   = 2;
    final static int kSIZEOF_INT	   = 4;
    final static int kSIZEOF_LONG	   = 8;
    final static int kSIZEOF_FLOAT    = 4;
    final static int kSIZEOF_DOUBLE   = 8;

    final static int kFD_FlexMagic  = 0x464C5831;

    /* ---------------------------------------------------------------------------
    
    kFD are all the FlexData datatypes
   -------------------------------------------------------------------------- */
    static final short   kFD_0ByteTypes   = (short)0x0000;
    static final short   kFD_1ByteTypes   = (short)0x0100;
    static final short   kFD_2ByteTypes   = (short)0x0200;
    static final short   kFD_4ByteTypes   = (short)0x0300;
    static final short   kFD_8ByteTypes   = (short)0x0400;
    static final short   kFD_16ByteTypes  = (short)0x0500;
    static final short   kFD_32ByteTypes  = (short)0x0600;

    static final short   kFD_LastSimpleType = (short)0x06ff;
    static final short   kFD_TypeSizeMask	  = (short)0x1f00;


    static final short   kFD_SpecialTypes       = (short)0x0800;

    // vector types; the 1- and 2-byte vectors hold strings
    static final short   kFD_SimpleVectorTypes  = (short)(kFD_SpecialTypes+0x0000);
    static final short   kFD_1ByteVectors       = (short)(kFD_SpecialTypes+0x0100);
    static final short   kFD_2ByteVectors       = (short)(kFD_SpecialTypes+0x0200);
    static final short   kFD_4ByteVectors       = (short)(kFD_SpecialTypes+0x0300);


    static final short   kFD_Max	  = (short)0x1fff;

    static final byte kFD_True  = -1;
    static final byte kFD_False = 0;

    
    static final String         kFD_At_PseudoAtPrefix  = new String("_");
    static final String         kFD_At_AttributesStr  = new String("_Attributes");
    static final int            kFD_At_AttributesLen  = 11;   // length of _Attributes string
    static final String         kFD_At_ForwardURL         = new String("_ForwardURL");

    static final int            kFD_MaxArrDims        = 0x0010;

   // masks for the element type (high 3 bits) and element data (low 13 bits)
   static final short      kFD_EltTypeMask     = (short)0xe000;
   static final short      kFD_EltDataMask     = (short)0x1fff;
   static final int kFD_SuspiciouslyLarge = 0x80000;   // a suspiciously large size..


static final Class VariantValueTypes[] = new Class[] {
		Byte.class,
		Short.class,
		Integer.class,
		Long.class,
		Float.class,
		Double.class,
		String.class,
		java.sql.Date.class,
		java.sql.Time.class,
		java.sql.Timestamp.class,
		Object.class,
};

static final int kByteClass = 0;
static final int kShortClass = 1;
static final int kIntegerClass = 2;
static final int kLongClass = 3;
static final int kFloatClass = 4;
static final int kDoubleClass = 5;
static final int kStringClass = 6;
static final int kDateClass = 7;
static final int kTimeClass = 8;
static final int kTimestampClass = 9;


}
