/*
 * Buffers bytes in a growable array between a read mark and an end mark. Write, or AllocForNewData
 * followed by CommitNewData, appends at the end mark. Read consumes from the read mark, and the
 * packet checks peek at the length word at the read mark. Before each append the unread bytes move
 * to the start, so consumed space is reused. Every method synchronizes on the hopper.
 */
package galrato.msl.datasocket;

class DataHopper
{
    private DataRef  m_pData, m_pReadMark, m_pEndMark;
    private int      m_iSize;

    static final int kDataHopperMinsize = 500;

    DataHopper () {
        m_iSize = kDataHopperMinsize;
        // m_pData is the base ref at offset 0, and both marks are refs into the same wrapped
        // array; Difference between two refs gives the byte counts used below.
        m_pData = new DataRef (new ObjectWrapper (new byte[m_iSize]), 0);
        m_pEndMark = m_pData.NewRef (0);
        m_pReadMark = m_pData.NewRef (0);
        Reset ();
    }

    synchronized void Reset() {
        if (this.m_iSize > DataHopper.kDataHopperMinsize) {
            this.m_pReadMark.SetSize (kDataHopperMinsize);
            this.m_iSize = kDataHopperMinsize;
        }
        this.m_pReadMark.SetIndex (0);
        this.m_pEndMark.SetIndex (0);
    }

    synchronized void AllocForNewData (int iNewBytes) throws OutOfMemoryError {
        // Copy any data around to the correct location.
        int     iAmountRead = this.m_pReadMark.Difference (this.m_pData);
        int     iAmountToRead = this.m_pEndMark.Difference (this.m_pReadMark);

        // The copy runs only when something was consumed and something is left; with nothing
        // consumed the data already starts at 0.
        if ( (iAmountRead > 0) && (iAmountToRead > 0) )
            this.m_pData.SetNBytes (m_pReadMark.GetNBytes (iAmountToRead), iAmountToRead);

        // Resize the hopper if necessary
        int iNewSize = iNewBytes + iAmountToRead;
        // Growth example: size 500 with 300 unread bytes and 400 new gives 700, which is under
        // 1000, so the array doubles to 1000; 1200 new bytes give 1500, which is at least double,
        // so it grows to exactly 1500.
        if (iNewSize > this.m_iSize) {
            if (iNewSize < 2 * this.m_iSize) {
                this.m_pData.SetSize (2 * this.m_iSize);
                iNewSize = 2 * this.m_iSize;
            } else {
                this.m_pData.SetSize (iNewSize);
            }
            this.m_iSize = iNewSize;
        }

        // Reset the read mark and end mark
        this.m_pReadMark.IncrementIndex (-iAmountRead);
        // Together with the read-mark shift above, this puts the read mark at 0 and the end mark
        // at the unread count, matching the copy.
        this.m_pEndMark.IncrementIndex (-iAmountRead);
    }

    // Marks iNewBytes more bytes as available for reading.
    synchronized void CommitNewData (int iNewBytes) {
        this.m_pEndMark.IncrementIndex(iNewBytes);
    }

    // Returns how much was actually read;
    synchronized int Read (DataRef pDataDest, int iSize) {
        int iCurSize = this.m_pEndMark.Difference (this.m_pReadMark);

        // A request larger than the buffered data is clamped; with nothing buffered it copies 0
        // bytes and returns 0.
        if (iSize > iCurSize)
            iSize = iCurSize;

        pDataDest.SetNBytes (this.m_pReadMark.GetNBytes (iSize), iSize);
        this.m_pReadMark.IncrementIndex (iSize);
        return (iSize);
    }

    // Returns number of bytes wrote into m_Data
    synchronized int Write (DataRef pDataSource, int iSize) throws OutOfMemoryError {
        // Requires a positive size. Space is made first so the copy at the end mark fits, and the
        // bytes are committed only after the copy.
        Assertion.Assert( iSize > 0);
        this.AllocForNewData (iSize);
        this.m_pEndMark.SetNBytes (pDataSource.GetNBytes (iSize), iSize);
        this.CommitNewData (iSize);
        return (iSize);
    }

    synchronized boolean HasFullFlexPacket() {
        int     iCurSize = this.m_pEndMark.Difference (this.m_pReadMark);
        // Needs more than 4 buffered bytes for a complete length word, then counts the packet as
        // whole when that length is no larger than the buffered count; for example, 20 buffered
        // bytes with length 16 gives true.
        return ( (iCurSize > 4) && (this.m_pReadMark.GetIntelInt32() <= iCurSize) );
    }

    synchronized boolean HasReasonableDSSCmdFlexPacket() {
        int     iCurSize = (this.m_pEndMark.Difference (this.m_pReadMark));
        // With fewer than 8 bytes there is too little to judge, so the packet passes until more
        // data arrives.
        if (iCurSize < 8)
            return ( true);
        boolean bReasonable = true;
        int     packetSize = this.m_pReadMark.GetIntelInt32();
        fd.FDGetFTSPtr (this.m_pReadMark);  // read unused info,

        // Only the length word decides the result.
        if (packetSize > DSProtocol.kCWDSTP_MaxPacketSize)
            bReasonable = false;

        return ( bReasonable);
    }


}
