package galrato.msl.datasocket;

class PcmWaveFormat {
    WaveFormat         wf;               //WaveFormat header
    short                wBitsPerSample;   //Number of bits per sample of mono data


    /**
     * The 14-byte WaveFormat is read first; bits per sample follow as a 2-byte field.
     */
    PcmWaveFormat (DataRef pFlatData ) {

        wf=new WaveFormat(pFlatData);
        wBitsPerSample=pFlatData.GetIntelShort16();
        pFlatData.IncrementIndex(2);
    }
}
