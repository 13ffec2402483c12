package galrato.msl.datasocket;

class SimpleWave{


    String      m_FileType;     //WAVE Type Field (should be "RIFF")
    String      m_Header;       //WAVE Header (should be "....WAVE'fmt'....")
    PcmWaveFormat m_WAV;        //WAVE Format
    String      m_StrData;      //Data Header (should be "data")
    int       m_iBytes;       //Number of data bytes


     /**
      * Header bytes read: 4 type + 16 header + 16 format + 4 data tag + 4 byte count = 44.
      */
     static final int kWaveSize = 44 ;
    static final int kWAVE_FORMAT_PCM = 1 ;

    SimpleWave(DataRef pFlatData){
        m_FileType=new String(pFlatData.GetNBytes(4));
        // account for the unused F/DSS size field: the header follows the 4-byte type
        m_Header=new String(pFlatData.GetNBytes(16, 4));

       // Skips the 4-byte type and the 16-byte header, 20 bytes, to reach the format block.
       pFlatData.IncrementIndex(20);

        m_WAV=new PcmWaveFormat(pFlatData);

        m_StrData=new String(pFlatData.GetNBytes(4));

        m_iBytes=pFlatData.GetIntelInt32(4);

    }

}
