package galrato.msl.datasocket;

/**
 * Parses a RIFF formatted stream into a (wave) flex data type.
 */
class CWRIFFParser extends CWDataParser
{

    /**
     * Read a RIFF formatted stream into a flex.
     *
     * @param   pstream    The stream reference that is used to read the data.
     * @param   pfd        The flex that will be initialized to hold the data
     *          read from the stream.
     *
     * @exception  DSException If unable to read the data
     *             from the stream.
     * @exception  java.io.IOException
     */
    void Read(CWIstream pstream, CWFlex pfd)
        throws DSException, java.io.IOException
    {
        ObjectWrapper piRead = new ObjectWrapper(new Integer(0)); // 4 bytes
        int iRead=0;
        // Default type, always replaced by the bits-per-sample branch before use.
        short ft = FLEXTYPE.kFD_Null;
        int iBytesPerElt = 0, iDims = 0;
        // Two slots; mono data uses only the first.
        int[] iDimSizes=new int[2];

    //
    // read the RIFF wave structure out of the incoming stream
    //
        DataRef waveHeader = new DataRef(new ObjectWrapper(new byte[SimpleWave.kWaveSize]), 0);  // 44 byte header
        // get the header
        pstream.Read(waveHeader,SimpleWave.kWaveSize, piRead);
        // The header is a fixed 44 bytes. A short read is rejected below.
        iRead = ((Integer)piRead.getValue()).intValue(); // bytes read

        // if that failed
        if (iRead != SimpleWave.kWaveSize)
            {
            // Every failure path resets pfd before throwing, so the caller never sees a stale
            // value.
            pfd.InitValueAndAttributes();
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
            }

        // convert the header to the wave structure
        waveHeader.SetIndex(0);
        // SimpleWave parses from index 0, which is why the index was reset after the Read.
        SimpleWave wave=new SimpleWave(waveHeader);
        // proper RIFF WAVE files are PCM. Anything else is .... and we cant deal with it
        if (wave.m_WAV.wf.wFormatTag !=  SimpleWave.kWAVE_FORMAT_PCM)
            {
            pfd.InitValueAndAttributes();
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
            }

        // verify the data marker in the file... if this is not correct, the file
        // format is illegal
        if (wave.m_StrData.compareTo(new String("data")) != 0 )
            {
            pfd.InitValueAndAttributes();
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
            }


    // get the number of bits per sample
        int ibps = wave.m_WAV.wBitsPerSample;
        // Only 8-bit and 16-bit samples are accepted.
        if (ibps == 8)
            {
            ft = FLEXTYPE.kFD_UI1;
            iBytesPerElt = 1;
            }
        else if (ibps == 16)
            {
            ft = FLEXTYPE.kFD_I2;
            iBytesPerElt = 2;
            }
        else
            {
            pfd.InitValueAndAttributes();
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
            }


    // check the number of channels and verify that is supported
        int iChannels = wave.m_WAV.wf.nChannels;
        if (iChannels == 1)
        {
            iDims = 1;     // one dimensional
            // Example: 1000 data bytes at 16 bits give 500 samples.
            iDimSizes[0] = wave.m_iBytes / iBytesPerElt;      // this is the entire wave
        }
        else if (iChannels > 1 && iChannels <= 256)
        {
            iDims = 2;     // two dimensional
            iDimSizes[0] = iChannels;   // x dim, interleaved by channel
            // Example: 4000 bytes, 16 bits, 2 channels gives 2 x 1000. Integer division drops any
            // leftover bytes.
            iDimSizes[1] = wave.m_iBytes / iBytesPerElt / iChannels;      // y dim
        }
        else
        {
            pfd.InitValueAndAttributes();
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
        }
    // get the waveform, block by block, so that the space grows with the data actually received
        java.io.ByteArrayOutputStream waveData = new java.io.ByteArrayOutputStream();
        int iTotalRead = 0;
        // Reads in blocks of at most 4096 bytes, so memory grows with the bytes actually received
        // rather than with the declared size.
        while (iTotalRead < wave.m_iBytes)
        {
            int iBlock = Math.min(wave.m_iBytes - iTotalRead, kRIFF_ReadBlockSize);
            DataRef pBlock = new DataRef(new ObjectWrapper(new byte[iBlock]), 0);
            pstream.Read(pBlock, iBlock, piRead);
            int iBlockRead = ((Integer)piRead.getValue()).intValue();
            // A return of 0 or -1 ends the loop, and the length check below then rejects the data.
            if (iBlockRead <= 0)
                break;
            // Read advanced the index, so it is rewound before the bytes are taken out.
            pBlock.SetIndex(0);
            waveData.write(pBlock.GetNBytes(iBlockRead), 0, iBlockRead);
            iTotalRead += iBlockRead;
        }
        if (iTotalRead != wave.m_iBytes)
            {
            pfd.InitValueAndAttributes();
            throw new DSInvalidDataFormatException(CWDataParser.kCTL_E_INVALIDFILEFORMAT);
            }
        // The file interleaves the channels frame by frame, in Intel byte order. The flex holds
        // channel c's samples in row c, in its own byte order.
        DataRef pWave = new DataRef(new ObjectWrapper(waveData.toByteArray()), 0);
        DataRef pData = new DataRef(new ObjectWrapper(new byte[wave.m_iBytes]), 0);
        int iSamples = wave.m_iBytes / iBytesPerElt / iChannels;
        for (int iSample = 0; iSample < iSamples; iSample++)
            for (int iChannel = 0; iChannel < iChannels; iChannel++)
            {
                int iFrom = (iSample * iChannels + iChannel) * iBytesPerElt;
                int iTo = (iChannel * iSamples + iSample) * iBytesPerElt;
                if (iBytesPerElt == 2)
                    pData.SetShort16(pWave.GetIntelShort16(iFrom), iTo);
                else
                    pData.SetByte8(pWave.GetByte8(iFrom), iTo);
            }

        // now we have all the data for the wave file, we can fill in our flex
        pfd.InitArray  (  ft  , pData, iDims, iDimSizes);

        // copy the sample rate into the attribute of the newly created flex
        CWFlex fdSampleRate=new CWFlex(wave.m_WAV.wf.nSamplesPerSec);
        // set up attribute
        pfd.SetAttribute(FLEXATTR.kFD_AtSampleRateStr, fdSampleRate);
    }

    /**
     * We do not support writing Wave files.
     *
     * @param   pstream    The stream used to write the data.
     * @param   pfd        The Flex to be written to the stream.
     *
     * @exception  DSException Always, as writing is not implemented.
     */
    void Write(CWIstream pstream, CWFlex pfd)
        throws DSException
    {
        throw new DSException(DSException.kE_NOTIMPL);
    }

    private static final int kRIFF_ReadBlockSize = 4096;     // a buffer size for reading
}  //CWRIFFParser
