package galrato.msl.datasocket;

class WaveFormat {
    short   wFormatTag;        //Format type: 1=PCM
    short   nChannels;         //Number of channels
    int   nSamplesPerSec;    //Sample rate
    int   nAvgBytesPerSec;   //For estimating RAM allocation
    short   nBlockAlign;       //Size of minimum atomic unit

    /**
     * Fields are read in Intel byte order at offsets 0, 2, 4, 8 and 12 from the current index. The
     * index then moves 14 bytes on.
     */
    WaveFormat(DataRef pFlatData){
        wFormatTag=pFlatData.GetIntelShort16();
        nChannels=pFlatData.GetIntelShort16(2);
        nSamplesPerSec=pFlatData.GetIntelInt32(4);
        nAvgBytesPerSec=pFlatData.GetIntelInt32(8);
        nBlockAlign=pFlatData.GetIntelShort16(12);
        pFlatData.IncrementIndex(14);
    }
}
