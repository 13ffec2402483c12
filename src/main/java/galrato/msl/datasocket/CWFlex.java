/*
 * Keeps one typed value as a packet in a byte array (a 32-bit total size, attribute entries, the
 * base type description, then the data) and converts it to and from Variant values. A root object
 * owns the array in m_pDataBuffer. The views that Elt and the attribute accessors create are
 * linked after it through m_pPrev and m_pNext and hold only refs into that array. Resizing an
 * active packet runs through the root's _InsertBlock, which moves bytes, repairs every linked
 * object's refs and deactivates those whose packet was cut out; _FixSizes then rewrites the size
 * fields. Read and Write carry packets over a CWIstream, converting byte order with
 * ConvertFromIntel.
 */
package galrato.msl.datasocket;

import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

class CWFlex
{
	static final boolean DEBUG = false;
    static DSResourceBundle res = DSResourceBundle.getBundle();
	/**
	 * Messages for DSDataException are looked up once, when the class loads, from the shared
	 * DSResourceBundle; each constant is a new String built from the bundle text.
	 */
	static final String kE_UNEXPECTED = new String (res.getString("Unexpected_type"));
	static final String kErrCWDSTooManyArrayDims = new String(res.getString("Too_many_Array"));
	static final String kErrCWDSTooManyClusterElements = new String(res.getString("Too_many_Cluster"));
	static final String kErrCWDSCantIndexType = new String(res.getString("Cannot_index_flex"));

	private int m_iRefs;
	/**
	 * Ref to the start of this object's packet, its 32-bit size field. For a linked view it points
	 * into the root's array, and _InsertBlock either shifts it or, when the packet is deleted,
	 * deactivates the view.
	 */
	private DataRef m_pPacket;
	/**
	 * Ref to the base type description inside the packet, after any attribute entries; its first
	 * 16 bits are the flex type code that fd.FTSGetFlexType reads and SetType writes.
	 */
	private DataRef m_pBaseType;
	/**
	 * Ref to the value's bytes. Normally they follow the type description in the same packet, but
	 * for an array or cluster element from Elt the ref points into the parent's data area instead.
	 */
	private DataRef m_pData;
	/**
	 * Length of the data block at m_pData, computed through fd.RTM2 wherever it is set;
	 * _InsertBlock adds the inserted or removed byte count when a split lands inside the block.
	 */
	private int m_iDataSize;
	/**
	 * True when m_pData lies outside this object's own packet, as for elements returned by Elt;
	 * SetType refuses such an object, and Init(CWFlex) passes the separate data ref on.
	 */
	private boolean m_bDataSeparate;
	/**
	 * Set on the root by _InsertBlock after each resize and cleared by _FixSizes once
	 * fd.FDCheckSize has rewritten the size fields, so several edits can share one pass over the
	 * packet.
	 */
	private boolean m_bNeedsSizesFixed;
	/**
	 * False until a packet exists. _Reset clears it along with every ref, and several accessors
	 * assert it before touching m_pPacket.
	 */
	private boolean m_bActive;
	/**
	 * Links of the list of objects sharing one array; the root has no m_pPrev, and GetRoot walks
	 * m_pPrev to reach it.
	 */
	private CWFlex m_pPrev;
	private CWFlex m_pNext;
	/**
	 * The array owner. It is non-null only on a root built by _InitBlock and null on linked views.
	 * _Reset leaves it alone, so a root can reuse its array.
	 */
	private DataRef m_pDataBuffer;

    /**
     * Leaves the object inactive with no array; a later Init, InitArray, InitCluster, Read or
     * setEqual gives it a packet.
     */
    CWFlex() {
        _CWFlex();
    }
    /**
     * Each typed constructor resets the fields and then calls the matching Init, so the new object
     * is a root with its own array holding just that value.
     */
    CWFlex(int value) {
        _CWFlex();
        Init(value);
    }
    CWFlex(float value) {
        _CWFlex();
        Init(value);
    }
    CWFlex(double value) {
        _CWFlex();
        Init(value);
    }
    /**
     * With bAttribute true the string is stored as 8-bit characters (kFD_AString), otherwise as
     * 16-bit characters (kFD_UString); SetAttribute(String, CWFlex) builds attribute names this
     * way.
     */
    CWFlex(String value, boolean bAttribute) {
        _CWFlex();
        Init(value, bAttribute);
    }
    CWFlex(String value) {
        _CWFlex();
        Init(value);
    }
    CWFlex(CWFlex value) {
        _CWFlex();
        Init(value);
    }
    CWFlex(Variant value) throws DSDataException {
        _CWFlex();
        Init(value);
    }

    /**
     * Wraps any object in a Variant and hands it to Init(Variant), which throws DSDataException
     * when no flex type fits it; the Variant is built before the field reset, which does not touch
     * it.
     */
    CWFlex(Object value) throws DSDataException {
        Variant val = new Variant();
        val.setObject(value);
        _CWFlex();
        Init(val);
    }

    /**
     * Deactivating a root also resets every object linked after it, since they point into its
     * array; the array is then dropped.
     */
    synchronized void Destructor() {
        Deactivate();
        m_pDataBuffer = null;
    }

    /**
     * Turns this object into another view of flex's packet. It is linked straight after flex in
     * flex's list and takes refs to flex's packet, type and data, so later resizes through either
     * object repair both. An inactive flex leaves this object inactive, and Destructor has already
     * released any array this object owned.
     */
    synchronized void setEqual(CWFlex flex) {
        if (this == flex)
            return;
        Destructor();

        if (flex.IsActive()) {
            flex._InsertInList(this);
            m_bActive = true;
            m_pPacket = flex.m_pPacket.NewRef(0);
            m_pBaseType = flex.m_pBaseType;
            m_pData = flex.m_pData.NewRef(0);
            m_iDataSize = flex.m_iDataSize;
            m_bDataSeparate = flex.m_bDataSeparate;
        }
        _SanityCheck();
    }

    synchronized boolean IsActive() {
        return m_bActive;
    }

    /**
     * A root resets itself and every object after it, while a linked view only unlinks itself; the
     * asserts check that only the root carries the array.
     */
    synchronized void Deactivate() {
        if (IsActive()) {
            if (m_pPrev == null) {
                Assertion.Assert(m_pDataBuffer != null);
                CWFlex next = null;
                // next is read before _Reset, which clears m_pNext.
                for (CWFlex pcwFlex = this; pcwFlex != null; pcwFlex = next) {
                    next = pcwFlex.m_pNext;
                    pcwFlex._Reset();
                }
            } else {
                Assertion.Assert(m_pDataBuffer == null);
                // Joins the neighbours around this view; this branch runs only when m_pPrev
                // exists, so the root is never spliced out here.
                m_pPrev.m_pNext = m_pNext;
                if (m_pNext != null)
                    m_pNext.m_pPrev = m_pPrev;
                _Reset();
            }
        }
    }

    /**
     * Shared start of every constructor: no array yet and all refs cleared.
     */
    private void _CWFlex() {
        m_iRefs = 1;
        m_pDataBuffer = null;
        _Reset();
    }

    private void _SanityCheck() {}

    /**
     * Clears the packet state and the links but keeps m_pDataBuffer, so _InitBlock can resize a
     * root's existing array instead of allocating a new one.
     */
    private void _Reset() {
        m_bActive = false;
        m_pNext = null;
        m_pPrev = null;
        m_pPacket = null;
        m_pBaseType = null;
        m_pData = null;
        m_iDataSize = 0;
        m_bDataSeparate = false;
        m_bNeedsSizesFixed = false;
    }

    /**
     * Links pCWFlex directly after this object, not at the list's end, so list order says nothing
     * about positions in the array; the assert requires pCWFlex to be unlinked.
     */
    private void _InsertInList(CWFlex pCWFlex) {
        Assertion.Assert(pCWFlex.m_pPrev == null
                && pCWFlex.m_pNext == null);

        pCWFlex.m_pPrev = this;
        pCWFlex.m_pNext = m_pNext;
        if (m_pNext != null)
            m_pNext.m_pPrev = pCWFlex;
        m_pNext = pCWFlex;
    }

    /**
     * Makes pCWFlex a view of a packet inside this object's array. pFlex is where its type
     * description starts; pData, when given, is its data held elsewhere, as for array and cluster
     * elements. Without pData the data is found after the type inside pFlex.
     */
    private void InsertSubCWFlex(CWFlex pCWFlex, DataRef pFlex, DataRef pData) {
        Assertion.Assert(pCWFlex!=null);
        Assertion.Assert(pCWFlex != null);
        Assertion.Assert(pFlex != null);
        //this will always be the parent
        _InsertInList(pCWFlex);
        // a sub flex lives in its root's buffer
        pCWFlex.m_pDataBuffer = null;

        pCWFlex.m_pPacket = pFlex.NewRef(0);
        pCWFlex.m_bDataSeparate = (pData != null);
        if (pData == null) {
            pData = fd.FDGetDataPtr(pFlex);
        }
        pCWFlex.m_pData = pData.NewRef(0);
        // The base type and the data ref together give the size, which then goes through fd.RTM2
        // as it does for a root in _FixCacheAndActivate.
        pCWFlex.m_pBaseType = fd.FDGetBaseFTS(pFlex);
        pCWFlex.m_iDataSize = fd.FTSGetDataSize(pCWFlex.m_pBaseType, pData, null);
        pCWFlex.m_iDataSize = fd.RTM2(pCWFlex.m_iDataSize);

        pCWFlex.m_bActive = true;
        _SanityCheck();
    }

    private boolean NestedBy(CWFlex cwFlex) {
        boolean bRet = cwFlex.m_pPacket.LessThan(this.m_pPacket)
                && (cwFlex.m_pPacket.GreaterThan(this.m_pPacket, -fd.FDGetPacketSize(cwFlex.m_pPacket)) ||
                cwFlex.m_pPacket.Equals(this.m_pPacket, -fd.FDGetPacketSize(cwFlex.m_pPacket)));
        return bRet;
    }

    /**
     * The root is the only object without m_pPrev and the only one holding the array, so every
     * resize is routed to it.
     */
    private CWFlex GetRoot() {
        CWFlex pRootFlex = this;
        while (pRootFlex.m_pPrev != null)
            pRootFlex = pRootFlex.m_pPrev;
        return pRootFlex;
    }

    /**
     * Only the root does the work: fd.FDCheckSize is given the whole array length with options to
     * make the sizes match the remaining bytes and rewrite them, and it must report a positive
     * size. A fresh root from _InitBlock has m_bNeedsSizesFixed false, so the size _InitBlock
     * wrote stands.
     */
    private void _FixSizes() {
        if (m_pPrev != null)
            GetRoot()._FixSizes();
        else if (m_bNeedsSizesFixed) {
            int iSize = fd.FDCheckSize (m_pPacket, m_pDataBuffer.GetSize(),
                    CHECKSIZEOPTIONS.kFD_CSMustMatchRemaining | CHECKSIZEOPTIONS.kFD_CSCheckData | CHECKSIZEOPTIONS.kFD_CSFixSizes);
            Assertion.Assert(iSize > 0);
            m_bNeedsSizesFixed = false;
        }
    }

    /**
     * Resizes a block starting at pWhere from iOldSize to iNewSize by adding or removing bytes at
     * its end, which keeps the block's start and any ref before it in place. Growing 8 to 12
     * inserts 4 bytes at pWhere+8; shrinking 12 to 8 removes 4 bytes from pWhere+8; either way the
     * returned ref is stepped back to pWhere. Equal sizes just return a new ref at pWhere.
     */
    private DataRef AdjustBlock(DataRef pWhere, int iOldSize, int iNewSize) {
        DataRef pNew = pWhere.NewRef(0);
        int iDeltaSize = iNewSize - iOldSize;
        if (iDeltaSize > 0) {
            pNew = GetRoot()._InsertBlock(pWhere.NewRef(iOldSize), iDeltaSize);
            pNew.IncrementIndex(-iOldSize);
        } else if (iDeltaSize < 0) {
            pNew = GetRoot()._InsertBlock(pWhere.NewRef(iNewSize), iDeltaSize);
            pNew.IncrementIndex(-iNewSize);
        }
        return pNew;
    }
    /**
     * Both helpers forward to the root because only it owns the array; a negative size means
     * deletion in _InsertBlock.
     */
    private DataRef DeleteBlock(DataRef pWhere, int iSize) {
        return GetRoot()._InsertBlock(pWhere, -iSize);
    }
    private DataRef InsertBlock(DataRef pWhere, int iSize) {
        return GetRoot()._InsertBlock(pWhere, iSize);
    }

    /**
     * Inserts iSize bytes at pInsert, or removes -iSize bytes there when iSize is negative, then
     * repairs the refs of every object in the list; it must run on the root. Deleting moves the
     * tail down before the array shrinks, and inserting moves it up after the array grows, so no
     * byte past the change is lost.
     */
    private DataRef _InsertBlock(DataRef pInsert, int iSize) {
        Assertion.Assert(IsActive() && m_pDataBuffer != null);
        DataRef pOldFront = m_pDataBuffer;
        int iOffset = pInsert.Difference(pOldFront);
        int iCurSize = m_pDataBuffer.GetSize();

        // Delete example: an array of 40 bytes, offset 10 and iSize -6 give iAfterData 24, so
        // bytes 16 to 39 move to 10 before the array is cut to 34.
        if (iSize < 0) {
            int iAfterData = iCurSize - (iOffset - iSize);
            if (iAfterData != 0)
                _MemMove(pInsert, pInsert.NewRef(-iSize), iAfterData);
        }

        // Adjust our buffer to make sure we can handle the request.
        m_pDataBuffer.SetSize(iCurSize+iSize);
        // Every resize leaves the size fields stale until _FixSizes runs.
        m_bNeedsSizesFixed = true;
        m_pDataBuffer.NewRef(0);

        CWPtrFixer fixp = new CWPtrFixer(pInsert, iSize);

        CWFlex pcwFlex = this;
        CWFlex next = m_pNext;
        while (pcwFlex != null) {
            // next is taken first because Deactivate below clears this object's links.
            next = pcwFlex.m_pNext;
            DataRef pData = pcwFlex.m_pData;
            // When the split lies after the start of an object's data and within its m_iDataSize
            // bytes, that data block itself grew or shrank; a split exactly at the data start does
            // not count, since LessThan is strict.
            if ((pData.LessThan(pInsert) &&
                    pData.GreaterThan(pInsert, -pcwFlex.m_iDataSize))) {
                // Insert within the data block
                Assertion.Assert(iSize > 0 || iSize <= m_iDataSize);
                pcwFlex.m_iDataSize += iSize;
            }

            // the packet's wrapper is kept, so a packet inside a deleted block comes back null
            ObjectWrapper pPacket = new ObjectWrapper (pcwFlex.m_pPacket);
            fixp.FixPtr(pPacket);
            pcwFlex.m_pPacket = (DataRef)pPacket.getValue();
            // FixPtr shifts a DataRef in place, so m_pBaseType and m_pData move without being
            // copied back.
            fixp.FixPtr(new ObjectWrapper (pcwFlex.m_pBaseType));
            fixp.FixPtr(new ObjectWrapper (pcwFlex.m_pData));

            // Did we delete the data out from under us?
            if (pcwFlex.m_pPacket == null) {
                // The root's packet starts the array, so it cannot fall inside a deleted range.
                Assertion.Assert(pcwFlex != this);
                pcwFlex.Deactivate();
            }
            pcwFlex = next;
        }
        // Move the rest of the data up and wipe the inserted space
        if (iSize > 0) {
            int iAfterData = iCurSize - iOffset;
            if (iAfterData != 0) {
                _MemMove(pInsert.NewRef(iSize), pInsert, iAfterData);
                _MemClear(pInsert, iSize);
            }
        }
        return pInsert;
    }

    /**
     * Makes this inactive object a root with an array of iSize bytes, reusing one kept across
     * _Reset, and writes iSize into the packet's 32-bit size field; the caller sets the type and
     * data refs.
     */
    private void _InitBlock(int iSize) {
        Assertion.Assert(!IsActive());
        if (m_pDataBuffer == null) {
            byte []newDataBuffer = new byte[iSize];
            m_pDataBuffer = new DataRef( new ObjectWrapper(newDataBuffer),0);
        } else
            m_pDataBuffer.SetSize(iSize);
        m_pPacket = m_pDataBuffer.NewRef(0);
        m_pPacket.SetInt32(iSize);
    }

    /**
     * Derives the base type, the data ref and the data size from packet bytes already in the
     * array, as after Read, then marks the object active.
     */
    private void _FixCacheAndActivate() {
        Assertion.Assert(m_pDataBuffer != null);
        m_pData = fd.FDGetDataPtr(m_pPacket);
        m_pBaseType = fd.FDGetBaseFTS(m_pPacket);
        m_iDataSize = fd.FTSGetDataSize(m_pBaseType, m_pData, null);
        m_iDataSize = fd.RTM2 (m_iDataSize);
        m_bActive = true;
        _SanityCheck();
    }

    /**
     * Both ends of the range are checked against this object's own packet and data before zeroing.
     */
    private void _MemClear(DataRef pData, int iSize) {
        _ChkPointer(pData);
        _ChkPointer(pData.NewRef(iSize));

        for (int i = 0; i < iSize; i++) {
            pData.SetByte8((byte)0,i);
        }
    }

    /**
     * Used by _InsertBlock on the root, with all four range ends checked against the root's packet
     * and data.
     */
    private void _MemMove(DataRef pDst, DataRef pSrc, int iSize) {
        _ChkPointer(pDst);
        _ChkPointer(pDst.NewRef(iSize));
        _ChkPointer(pSrc);
        _ChkPointer(pSrc.NewRef(iSize));
        byte[] buffer = pSrc.GetNBytes(iSize);
        pDst.SetNBytes(buffer,iSize);
    }

    /**
     * Copies byte by byte and checks only the destination range; the source may be a separate
     * array, as in SetV(String).
     */
    private void _MemCpy(DataRef pDst, DataRef pSrc, int iSize) {
        _ChkPointer(pDst);
        _ChkPointer(pDst.NewRef(iSize));

        for (int i = 0; i < iSize; i++) {
            pDst.SetByte8(pSrc.GetByte8(i),i);
        }
    }

    /**
     * Asserts that ptr lies after the packet start and at most m_iDataSize bytes past m_pData, so
     * a range ending exactly at the data's end passes.
     */
    private void _ChkPointer(DataRef ptr) {
        Assertion.Assert(ptr.GreaterThan(m_pPacket) &&
                ptr.Difference(m_pData) <= m_iDataSize);
    }

    /**
     * Resizes this object's data block, adding or removing bytes at its end so m_pData keeps its
     * place. _InsertBlock also adjusts m_iDataSize for any object whose data holds the split, this
     * one included when it shrinks, so the assignment afterwards sets the final value.
     */
    private void SetDataSize(int iNewSize) {
        iNewSize = fd.RTM2(iNewSize);
        AdjustBlock(m_pData, m_iDataSize, iNewSize);
        m_iDataSize = iNewSize;
    }

    /**
     * Resizes only the base type description; 2 bytes is the smallest, one 16-bit type code.
     */
    private void SetBaseFTSSize(int iNewFTSSize) {
        Assertion.Assert(iNewFTSSize >= 2);
        int iCurFTSSize = fd.FTSGetFTSEltSize(m_pBaseType);
        AdjustBlock(m_pBaseType, iCurFTSSize, iNewFTSSize);
    }

    /**
     * Resizes the whole type description, attributes included; the bytes change at its end, so
     * _InsertBlock shifts the data ref that follows it.
     */
    private void SetTotalFTSSize(int iNewFTSSize) {
        Assertion.Assert(iNewFTSSize >= 2);
        DataRef pTotalFTS = fd.FDGetFTSPtr(m_pPacket);
        int iCurFTSSize = fd.FTSGetFTSSize(pTotalFTS);
        AdjustBlock(pTotalFTS, iCurFTSSize, iNewFTSSize);
    }

    /**
     * Gives this object room for a base type of iNewFTSSize bytes (even) and iNewDataSize data
     * bytes. An inactive object becomes a new root laid out as size field, type, then data, with
     * no attributes: with a 2-byte type and data size D after fd.RTM2 the block is 6 + D bytes,
     * the type at offset 4 and the data at offset 6. An active one keeps its attributes and
     * resizes type, then data.
     */
    private void SetBaseFTSAndDataSize(int iNewFTSSize, int iNewDataSize) {
        Assertion.Assert((iNewFTSSize & 0x0001) == 0);
        iNewDataSize = fd.RTM2(iNewDataSize);
        if (!IsActive()) {
            _InitBlock(4 + iNewFTSSize + iNewDataSize);
            m_pBaseType = m_pPacket.NewRef(4);
            m_pData = m_pBaseType.NewRef(iNewFTSSize);
            m_iDataSize = iNewDataSize;
        } else {
            SetBaseFTSSize(iNewFTSSize);
            SetDataSize(iNewDataSize);
        }
    }

    /**
     * Sets the base type to the single 16-bit code ft with iDataSize zeroed data bytes. iDataSize
     * 0 means the type's minimum size and also triggers _FixSizes; callers passing a size rewrite
     * sizes themselves after filling the data. Objects whose data lives outside their packet are
     * refused.
     */
    void SetType(short ft, int iDataSize) {
        int iDataSizeMin = fd.FTSGetDataSize(ft, null);
        Assertion.Assert(iDataSize == 0			// set data size, too
                || iDataSize >= iDataSizeMin);
        Assertion.Assert(!m_bDataSeparate);

        boolean bCallFixSizes = (iDataSize == 0);
        iDataSize = (iDataSize == 0 ? iDataSizeMin : iDataSize);

        SetBaseFTSAndDataSize(2, iDataSize);
        // Any array or cluster layout in the old base type is gone, as the type was cut to 2 bytes
        // before this write.
        m_pBaseType.SetShort16(ft);
        _MemClear(m_pData, m_iDataSize);
        m_bActive = true;
        if (bCallFixSizes)															// if initializing to default value
            _FixSizes();
    }

    /**
     * Returns the object to the empty type and removes every attribute entry, leaving it active.
     */
    void InitValueAndAttributes() {
        _SanityCheck();
        SetType(FLEXTYPE.kFD_Empty, 0);
        DeleteAttributes();
    }

    /**
     * An element from Elt carries its data outside its packet, so that ref is passed on and the
     * copy becomes a single packet with type and data together.
     */
    void Init(CWFlex pcwFlex) {
        _SanityCheck();
        if (pcwFlex.m_bDataSeparate)
            Init(pcwFlex.m_pPacket, pcwFlex.m_pData);
        else
            Init(pcwFlex.m_pPacket, null);
    }

    /**
     * Copies a whole packet pfd, whose data is either inside it or at pData, into this object. An
     * inactive object first becomes a float root so there is a block to resize. The type
     * description is resized and copied first, then the data is written right after it, so the
     * result is a packet whose data follows its type.
     */
    void Init(DataRef pfd, DataRef pData) {
        _SanityCheck();

        if (!IsActive()) {
            Init(0.0f);
        }
        int iFTSSize = fd.FTSGetFTSSize(fd.FDGetFTSPtr(pfd));

        if (pData != null)
            Assertion.Assert(!fd.FDHasData(pfd));
        else {
            Assertion.Assert(fd.FDHasData(pfd));
            pData = fd.FDGetDataPtr(pfd);
        }

        int iDataSize = fd.FDGetDataSize(pfd, pData);
        SetTotalFTSSize(iFTSSize);
        SetDataSize(iDataSize);
        DataRef dstFTS = fd.FDGetFTSPtr(m_pPacket);
        DataRef srcFTS = fd.FDGetFTSPtr(pfd);
        dstFTS.SetNBytes(srcFTS.GetNBytes(iFTSSize),iFTSSize);
        if (iDataSize != 0) {
            // The data goes iFTSSize bytes past the start of the type description, where
            // SetTotalFTSSize left the data block.
            dstFTS.SetNBytes(pData.GetNBytes(iDataSize), iDataSize, iFTSSize);
        }
        _FixSizes();

        // The copied type may carry attributes of another length, which moves the base type inside
        // it; the ref is refreshed for list members whose m_pPacket is the same DataRef object as
        // this one's, a reference comparison that includes this object.
        for (CWFlex pFlex = GetRoot(); pFlex != null; pFlex = pFlex.m_pNext)
            if (pFlex.m_pPacket == m_pPacket)
                pFlex.m_pBaseType = fd.FDGetBaseFTS(pFlex.m_pPacket);
    }

    /**
     * Each scalar Init sets the type with its default size, which runs _FixSizes, then writes the
     * value into the cleared data.
     */
    synchronized void Init(int iValue) {
        _SanityCheck();
        SetType (FLEXTYPE.kFD_I4, 0);
        m_pData.SetInt32(iValue);
    }

    synchronized void Init(float fValue) {
        _SanityCheck();
        SetType(FLEXTYPE.kFD_R4, 0);
        m_pData.SetFloat32(fValue);
    }

    synchronized void Init(double dValue) {
        _SanityCheck();
        SetType(FLEXTYPE.kFD_R8, 0);
        m_pData.SetDouble64(dValue);
    }

    /**
     * Stores an error code under its own flex type, so SetVError can later change it in place.
     */
    synchronized void InitError(int iError) {
        _SanityCheck();
        SetType(FLEXTYPE.kFD_Error, 0);
        m_pData.SetInt32(iError);
    }

    synchronized void Init(String value) {
        Init(value, false);
    }
    /**
     * The data is a 32-bit character count followed by the characters. For "abc" the 16-bit form
     * asks SetType for 4 + 6 = 10 bytes and the 8-bit form for 4 + 3 = 7; because a size is given,
     * SetType skips _FixSizes and it is called at the end here.
     */
    synchronized void Init(String value, boolean bAttribute) {
        _SanityCheck();

        int iStrSize = value.length();
        int NBytes = 0;
        byte[] byteArray = null;

        if (bAttribute) {
            NBytes = iStrSize; 						// length of ANSI string (8bit / char)
            SetType (FLEXTYPE.kFD_AString, NBytes + 4);
            byteArray = value.getBytes();
        } else {
            NBytes = iStrSize * 2; 					// length of Unicode string (16bit / char)
            SetType(FLEXTYPE.kFD_UString, NBytes + 4);
            char[] charRep = new char[iStrSize];
            value.getChars(0, iStrSize, charRep, 0);
            ObjectWrapper byteArrayObj = new ObjectWrapper(new byte [0]);
            DataRef.CastArray(charRep, byteArrayObj);
            byteArray = (byte [])byteArrayObj.getValue();
        }

        // The characters go at offset 4, after the count slot written next.
        m_pData.SetNBytes(byteArray, NBytes,4);
        m_pData.SetInt32(iStrSize);
        _FixSizes();
    }


    /**
     * Builds the packet for any supported Variant: sizes come from _GetVTToFTSSize, the type from
     * _GenerateFTSFromVT, and the bytes from _CopyVTToFT, which must end exactly at the end of the
     * data area. A null base Variant or a zero type or data size throws DSDataException. An active
     * object keeps its attributes and has its base type and data resized.
     */
    synchronized void Init(Variant Var) throws DSDataException {
        ObjectWrapper piFTSSize = new ObjectWrapper(new Integer(0));
        ObjectWrapper piDataSize = new ObjectWrapper(new Integer(0));
        _SanityCheck();
        DataRef FlattenedVariantData = null;
        Variant pVar = null;

        pVar = fd.GetVariantBase(Var);
        if (pVar == null)
            throw new DSDataException(kE_UNEXPECTED);

        _GetVTToFTSSize(pVar, piFTSSize, piDataSize, true);

        int iFTSSize = ((Integer)(piFTSSize.getValue())).intValue();
        int iDataSize = ((Integer)(piDataSize.getValue())).intValue();

        if (iFTSSize == 0 || iDataSize == 0)
            throw new DSDataException(kE_UNEXPECTED);

        SetBaseFTSAndDataSize(iFTSSize, iDataSize);

        int vt = VariantCast.GetVariantType(pVar);

        _GenerateFTSFromVT(m_pBaseType, iFTSSize, pVar);

        DataRef pEndTarget = m_pData.NewRef(m_iDataSize);

        DataRef pEndActual =
                _CopyVTToFT(
                        m_pData, m_pBaseType, pEndTarget,
                        pVar, vt, 1,
                        false, true);
        Assertion.Assert(pEndTarget.Equals(pEndActual));
        m_bActive = true;
        _FixSizes();
    }

    /**
     * Builds an array from raw elements: a 10-byte type (array code, dimension count at 2, a
     * 32-bit 6 at 4, element code at 8), and data made of one 32-bit size per dimension followed
     * by the elements.
     */
    synchronized void InitArray(
            short ft,				// Flex type
    DataRef pData,			// Raw data
    int iDims,				// 'iDims == 2' for 2D array, etc.
    int [] plDimSizes) {		// 'plDimSizes[0] == X' if size of dim0 is X
        _SanityCheck();
        // The calling function passes all dimension sizes which are given by the array
        //   and it is assumed "pData" points to the raw array.
        // Calculate FTS size
        int iFTSSize = 10;
        // Calculate total number of elements.
        int iTotalElts = 1;
        for (int i = 0; i < iDims; i++)
            iTotalElts *= plDimSizes[i];

        // For dimensions {2, 3} and element size E this gives 6 elements and 6E + 8 data bytes.
        int iDataSize = fd.FTSGetDataSize(ft, null)*iTotalElts + 4*iDims;
        int iDimHeaderSize = 4*iDims;// num Dims * num bytes in 32 bit int

        // Make extra room for our dimension sizes' header:
        SetBaseFTSAndDataSize(iFTSSize, iDataSize);

        m_pBaseType.SetShort16(FLEXTYPE.kFD_Array);
        m_pBaseType.SetShort16((short)iDims, 2);

        // SetV(Variant) reads this 6 as the distance from offset 2 to the element code, 2 + 6 = 8,
        // and ConvertFromIntel uses it to reach the data 10 bytes in.
        m_pBaseType.SetInt32(6, 4);
        m_pBaseType.SetShort16(ft, 8);
        // Set the array's header dimension sizes:
        for (int i = 0; i < iDims; i++) {
            m_pData.SetInt32(plDimSizes[i], i*4);
        }
        fd.FDCopyBlock(m_pData.NewRef(iDimHeaderSize), pData,iTotalElts, ft);

        m_bActive = true;
        _FixSizes();
    }

    /**
     * Builds a cluster from at most 32 elements. Each element gets a type entry, a 32-bit entry
     * size then its type description, and its data padded with fd.RTM2, the data laid out one
     * element after another. Elements that are not CWFlex and not of kInvalidType are first
     * wrapped in a new CWFlex.
     */
    synchronized void InitCluster(Object [] EltsArg) throws DSDataException {
        _SanityCheck();
        // The argument array is copied so that wrapping elements in CWFlex below leaves the
        // caller's array unchanged.
        Object[] Elts = new Object[Array.getLength(EltsArg)];

        // Copy the element references.
        for (int i = 0; i < Array.getLength(EltsArg); i++) {
            Elts[i] = EltsArg[i];
        }
        int iElts = Array.getLength(Elts);

        int kMaxEltsInit = 32;
        int [] iEltTypeSizes = new int[kMaxEltsInit];
        int [] iEltDataSizes = new int[kMaxEltsInit];

        // Determine this cluster's elements' sizes.
        // This assumes that all elements will be CWFlex's,
        //   or things that can be coerced to Variants.
        if (iElts > kMaxEltsInit)
            throw new DSDataException(kErrCWDSTooManyClusterElements);

        // Create Cluster FTS
        int iFTSSize = 4;
        int iDataSize = 0;			// There is no data for a cluster, aside from its elements' data.
        Variant CurrentElt = new Variant();
        for (int i = 0; i < iElts; i++) {
            CurrentElt.setObject(Elts[i]);
            int evt = VariantCast.GetVariantType(CurrentElt);
            // (evt ^ kInvalidType) == 0 holds only when evt equals kInvalidType; such elements get
            // a 6-byte type entry, 4 for the entry size and 2 for the code.
            if ((evt ^ VariantCast.kInvalidType) == 0) {
                iEltTypeSizes[i] = 6;
                iEltDataSizes[i] = fd.FTSGetDataSize(EVTToFT(evt), null);
            } else {
                // it's not a variant type, convert to CWFlex
                if (Elts[i].getClass() != CWFlex.class)
                    Elts[i] = new CWFlex(Elts[i]);
                CWFlex pFlex = (CWFlex)Elts[i];
                // A CWFlex element's entry is 4 bytes for its size plus its packet's whole type
                // description, attributes included.
                iEltTypeSizes[i] = 4 +
                        fd.FTSGetFTSSize(fd.FDGetFTSPtr(pFlex.m_pPacket));
                iEltDataSizes[i] =
                        fd.FTSGetDataSize(pFlex.m_pBaseType, pFlex.m_pData, null);
            }
            iEltDataSizes[i] = fd.RTM2 (iEltDataSizes[i]);
            iFTSSize += iEltTypeSizes[i];
            iDataSize += iEltDataSizes[i];
        }
        SetBaseFTSAndDataSize(iFTSSize, iDataSize);
        // Zero out data area before we fill it in.
        _MemClear(m_pData, m_iDataSize);
        // Set FTS TCID to cluster, and number of cluster elements
        m_pBaseType.SetShort16(FLEXTYPE.kFD_Cluster);
        m_pBaseType.SetShort16((short)iElts, 2);

        // pType walks the element type entries after the 4-byte cluster header; pData walks the
        // element data.
        DataRef pType = m_pBaseType.NewRef(4);
        DataRef pData = m_pData.NewRef(0);

        for (int i = 0; i < iElts; i++) {
            DataRef FlatData;
            if (Elts[i].getClass() != CWFlex.class) {
                // Obj not a CWFlex, flatten CurrentElt variant and copy results to current elt position.
                CurrentElt.setObject(Elts[i]);
                FlatData = fd.FlattenVariantData(CurrentElt);
                // Set element type size:
                pType.SetInt32(iEltTypeSizes[i]);
                // Set element base type:
                pType.SetShort16(EVTToFT(VariantCast.GetVariantType(CurrentElt)), 4);

                // Copy data into element data:
                pData.SetNBytes(FlatData.GetNBytes(iEltDataSizes[i]),
                        iEltDataSizes[i]);
            } else {
                // Obj is a CWFlex.  Copy type and data into each element.
                CWFlex pFlex = (CWFlex)Elts[i];
                // The first iEltTypeSizes[i] bytes of the element's packet are its 4-byte packet
                // size and its type description; that size slot is then overwritten with the entry
                // size.
                pType.SetNBytes(pFlex.m_pPacket.GetNBytes(iEltTypeSizes[i]),
                        iEltTypeSizes[i]);
                // Copy type size to space reserved for it:
                pType.SetInt32(iEltTypeSizes[i]);
                // Copy pData to pData, size is pFlex.m_iDataSize
                pData.SetNBytes(pFlex.m_pData.GetNBytes(pFlex.m_iDataSize),
                        pFlex.m_iDataSize);
            }
            // Both walkers advance by the sizes from the first loop, so entries and data stay in
            // step with the totals given to SetBaseFTSAndDataSize.
            pType.IncrementIndex(iEltTypeSizes[i]);
            pData.IncrementIndex(iEltDataSizes[i]);
        }

        m_bActive = true;
        _FixSizes();
    }

    /**
     * Returns a linked view of element iIndex of a one-dimensional array or of a cluster, its type
     * taken from this object's type description and its data found by skipping the earlier
     * elements' data. Other types, and an index at or past the count, throw DSDataException.
     */
    synchronized CWFlex Elt(int iIndex) throws DSDataException {
        _SanityCheck();
        Assertion.Assert(IsActive());

        CWFlex subFlex = new CWFlex();
        short ft = fd.FTSGetEltData(m_pBaseType);

        DataRef pNestedData;
        DataRef pNestedType;

        if (ft == FLEXTYPE.kFD_Array
                && fd.FTSGetArrayNDims(m_pBaseType) == 1) {
            pNestedData = m_pData.NewRef(0);
            // A one-dimensional array's data starts with its 32-bit element count.
            int iElts = pNestedData.GetInt32();
            if (iIndex >= iElts)
                throw new DSDataException(kErrCWDSCantIndexType);
            pNestedType = fd.FTSGetArrayFD(m_pBaseType);
            // Skip the 32 bit dimension size
            pNestedData = m_pData.NewRef(4);
            // Move pNestedData to the proper element in the array
            for (; iIndex > 0; iIndex--) {
                int iDataSize = fd.FTSGetDataSize(fd.FDGetBaseFTS(pNestedType), pNestedData, null);
                pNestedData.IncrementIndex(iDataSize);
            }
        } else if (ft == FLEXTYPE.kFD_Cluster) {
            int iElts = fd.FTSGetClustNElts(m_pBaseType);
            if (iIndex >= iElts)
                throw new DSDataException(kErrCWDSCantIndexType);
            pNestedType = fd.FTSGetClustEltFD0(m_pBaseType);
            pNestedData = m_pData.NewRef(0);
            // Move pNestedData to the proper element in the cluster
            for (; iIndex > 0; iIndex--) {
                int iDataSize = fd.FTSGetDataSize(fd.FDGetBaseFTS(pNestedType), pNestedData, null);
                iDataSize = fd.RTM2 (iDataSize);
                pNestedData.IncrementIndex(iDataSize);
                pNestedType = fd.FDGetNextFDPtr(pNestedType);
            }
        } else
            throw new DSDataException(kErrCWDSCantIndexType);

        // Linked after this object, so GetRoot from the element still reaches the array owner even
        // when this object is itself a view.
        InsertSubCWFlex(subFlex, pNestedType, pNestedData);

        return subFlex;
    }

    /**
     * Returns a linked view of the attribute packet for iAttr, whose data follows its own type
     * inside that packet.
     */
    synchronized CWFlex GetAttribute(FLEXATTR iAttr) {
        _SanityCheck();
        Assertion.Assert(IsActive());

        CWFlex subFlex = new CWFlex();

        DataRef fdAttr = fd.FTSGetAttributeFD(fd.FDGetFTSPtr(m_pPacket),iAttr);
        InsertSubCWFlex(subFlex, fdAttr, null);

        return subFlex;
    }

    /**
     * The result starts as a standalone integer flex, which is what a missing attribute returns;
     * when the attribute is found, InsertSubCWFlex drops that array and makes the object a view
     * into this packet.
     */
    synchronized CWFlex GetAttribute(String str) {
        _SanityCheck();
        Assertion.Assert(IsActive());
        CWFlex subFlex = new CWFlex();
        subFlex.Init(0);
        // Names starting with kFD_At_AttributesStr are not looked up and fail the assertion.
        if (str.regionMatches(0, fd.kFD_At_AttributesStr, 0, fd.kFD_At_AttributesLen)) {
            Assertion.Assert(false);
        } else {
            DataRef fdAttr = fd.FTSGetAttributeFD(fd.FDGetFTSPtr(m_pPacket),	str);

            if (fdAttr != null)
                InsertSubCWFlex(subFlex, fdAttr, null);
        }
        return subFlex;
    }

    synchronized String [] GetAttributeNames() {
        _SanityCheck();
        Assertion.Assert(IsActive());
        CWFlex subFlex = new CWFlex();
        String [] names = fd.FTSGetAttributeNames(fd.FDGetFTSPtr(m_pPacket));
        return names;
    }

    synchronized boolean HasAttribute(String str)  {
        _SanityCheck();
        CWFlex subFlex = new CWFlex();
        DataRef attr = fd.FTSGetAttributeFD(fd.FDGetFTSPtr(m_pPacket), str);
        return (attr != null);
    }

    /**
     * Stores a copy of attrFlex's packet as a user-named attribute and returns a linked view of
     * it. A new entry, a 2-byte code then the packet, is inserted at the start of the type
     * description, before the existing attributes and the base type; an existing one is resized in
     * place. The name is then stored on the returned view as an 8-bit kFD_AtName attribute, which
     * grows this packet again.
     */
    synchronized CWFlex SetAttribute(String str, CWFlex attrFlex) {
        _SanityCheck();

        DataRef fdAttr = fd.FTSGetAttributeFD(fd.FDGetFTSPtr(m_pPacket), str);
        CWFlex subFlex = new CWFlex();
        if (fdAttr == null) {
            // Inserting at the type's first byte shifts every ref at or after it, m_pBaseType and
            // m_pData included.
            DataRef pfts = InsertBlock (fd.FDGetFTSPtr(m_pPacket),
                    2 + fd.FDGetPacketSize(attrFlex.m_pPacket));
            pfts.SetShort16(fd.FTSMakeTCID (FLEXELTTYPE.kFD_AttrElt,
                    FLEXATTR.kFD_AtUserNamed.GetValue()));
            fdAttr = pfts.NewRef(2);
        } else
            fdAttr = AdjustBlock(fdAttr,
                    fd.FDGetPacketSize(fdAttr),
                    fd.FDGetPacketSize (attrFlex.m_pPacket));
        // The copy comes after the resize, so the target holds exactly attrFlex's packet size.
        fd.FDCopyPacket (fdAttr, attrFlex.m_pPacket);

        _FixSizes();
        InsertSubCWFlex(subFlex, fdAttr, null);
        CWFlex nameFlex = new CWFlex(str, true);
        // The name is written through the view, so its insert goes via GetRoot into this same
        // array and repairs this object's refs as well.
        subFlex.SetAttribute(FLEXATTR.kFD_AtName, nameFlex);
        return subFlex;
    }

    /**
     * Same as the named form, but keyed by a predefined attribute id and without a name entry.
     */
    synchronized CWFlex SetAttribute(FLEXATTR fa, CWFlex attrFlex) {
        _SanityCheck();

        DataRef fdAttr =
                fd.FTSGetAttributeFD(fd.FDGetFTSPtr(m_pPacket),	fa);

        CWFlex subFlex = new CWFlex();
        if (fdAttr == null) {
            DataRef pfts = InsertBlock(fd.FDGetFTSPtr(m_pPacket),
                    2 + fd.FDGetPacketSize(attrFlex.m_pPacket));
            pfts.SetShort16(fd.FTSMakeTCID(FLEXELTTYPE.kFD_AttrElt, fa.GetValue()));
            fdAttr = pfts.NewRef(2);
        } else
            fdAttr = AdjustBlock(fdAttr,
                    fd.FDGetPacketSize(fdAttr),
                    fd.FDGetPacketSize(attrFlex.m_pPacket));
        fd.FDCopyPacket(fdAttr, attrFlex.m_pPacket);

        _FixSizes();
        InsertSubCWFlex(subFlex, fdAttr, null);

        return subFlex;
    }

    /**
     * Removes the named attribute entry: its 2-byte code plus the attribute packet, whose 32-bit
     * size sits at offset 2, so a 10-byte packet removes 12 bytes. A missing name does nothing;
     * views of the removed attribute are deactivated by _InsertBlock.
     */
    synchronized void DeleteAttribute(String str) {
        DataRef pafts =
                fd.FTSGetAttributeFTS(fd.FDGetFTSPtr(m_pPacket), str);

        if (pafts != null) {
            DeleteBlock(pafts, pafts.GetInt32(2) + 2);
            _FixSizes();
        }
    }

    /**
     * Attribute entries fill the bytes between the start of the type description and the base
     * type, so they go as one block; with none, nothing changes.
     */
    synchronized void DeleteAttributes() {
        DataRef pfts = fd.FDGetFTSPtr(m_pPacket);
        DataRef pbfts = fd.FTSGetBaseFTS(pfts);
        int iAttrsSize = pbfts.Difference(pfts);
        if (iAttrsSize != 0) {
            DeleteBlock(pfts, iAttrsSize);
            _FixSizes();
        }
    }

    /**
     * An inactive object is initialised as an int; a kFD_I4 one is written in place; any other
     * type receives the value through SetV(Variant), which casts it to that type.
     */
    synchronized void SetV(int value) throws DSDataException {
        _SanityCheck();
        if (!m_bActive)
            Init(value);
        else  if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_I4) {
            m_pData.SetInt32(value);
        } else {
            Variant varvalue = new Variant(Variant.INT);
            varvalue.setInt(value);
            SetV(varvalue);
        }
    }

    /**
     * Same pattern as SetV(int), with kFD_R4 as the in-place type.
     */
    synchronized void SetV(float value) throws DSDataException {
        _SanityCheck();
        if (!m_bActive) {
            Init(value);
        } else if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_R4) {
            m_pData.SetFloat32(value);
        } else {
            Variant varvalue = new Variant(Variant.FLOAT);
            varvalue.setFloat(value);
            SetV(varvalue);
        }
    }

    /**
     * Same pattern as SetV(int), with kFD_R8 as the in-place type.
     */
    synchronized void SetV(double value) throws DSDataException {
        _SanityCheck();
        if (!m_bActive)
            Init(value);
        else if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_R8) {
            m_pData.SetDouble64(value);
        } else {
            Variant varvalue = new Variant(Variant.DOUBLE);
            varvalue.setDouble(value);
            SetV(varvalue);
        }
    }
    /**
     * Error codes are never converted: an active flex of another type throws
     * DSInvalidCastException.
     */
    synchronized void SetVError(int iError) throws DSDataException {

        if (!m_bActive)
            InitError(iError);
        else
        if (!(fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_Error)) {
            throw new DSInvalidCastException (VariantCast.kInvalidCast);
        } else {
            m_pData.SetInt32(iError);
        }
    }

    /**
     * Both string types are written in place after the data is resized to a 32-bit count plus the
     * characters: "hi" needs 4 + 4 = 8 bytes as kFD_UString and 4 + 2 = 6 as kFD_AString. Other
     * types go through SetV(Variant).
     */
    synchronized void SetV(String str) throws DSDataException {
        _SanityCheck();
        if (!m_bActive)
            Init(str);
        else
        if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_UString) {
            int cch = str.length();
            SetDataSize(4 + cch*2);
            m_pData.SetInt32(cch);
            char[] CharArray = new char[str.length()];
            str.getChars (0,str.length(), CharArray, 0);
            ObjectWrapper byteArray = new ObjectWrapper(new byte[0]);
            DataRef.CastArray (CharArray,byteArray);
            _MemCpy (m_pData.NewRef(4),
                    new DataRef (new ObjectWrapper ((byte [])byteArray.getValue()),0),
                    cch*2);
            _FixSizes();
        } else if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_AString) {
            int cch = str.length();
            SetDataSize(4 + cch);
            m_pData.SetInt32(cch);
            _MemCpy (m_pData.NewRef(4),
                    new DataRef (new ObjectWrapper (str.getBytes()),0),
                    cch);
            _FixSizes();
        } else {
            Variant varvalue = new Variant(Variant.STRING);
            varvalue.setString(str);
            SetV(varvalue);
        }
    }

    /**
     * Replaces the value of an active object while keeping its type description, so the incoming
     * Variant must fit that type. Typed arrays must match the dimension count and element code,
     * heterogeneous arrays need a one-dimensional array of kFD_FlexData, and scalars are cast to
     * the flex's own type. Only the data area is resized before copying.
     */
    synchronized void SetV(Variant value) throws DSDataException {
        _SanityCheck();
        int iVarType = VariantCast.GetVariantType(value);
        boolean bTypeVerified = false;
        // The dimension count is packed into the kDIMS_MASK bits in steps of kONEDIMVALUE, so 2 ×
        // kONEDIMVALUE there gives 2.
        int iNDims = (iVarType & VariantCast.kDIMS_MASK) / VariantCast.kONEDIMVALUE;

        if (!m_bActive) {
            Init(value);
        }
        else {
			// test for variant array
            if ((iVarType & VariantCast.kCLUSTER_TYPE_MASK) != 0) {
                // The element code sits at 2 plus the 32-bit offset at byte 4, which is 2 + 6 = 8
                // for types built by InitArray and _GenerateFTSFromVT.
                if ( fd.FTSGetFlexType(m_pBaseType) != FLEXTYPE.kFD_Array ||
                        m_pBaseType.GetShort16(2) != 1 ||
                        m_pBaseType.GetShort16(2 + m_pBaseType.GetInt32(4)) != FLEXTYPE.kFD_FlexData)
                    throw new DSInvalidCastException (VariantCast.kInvalidCast);
                else {
                    bTypeVerified = true;
                    Assertion.Assert(iNDims == 0);
                }
            }

            // test for other typed array
            if ( !bTypeVerified && (iVarType & VariantCast.kDIMS_MASK) != 0) {
                if ( fd.FTSGetFlexType(m_pBaseType) != FLEXTYPE.kFD_Array ||
                        m_pBaseType.GetShort16(2) != iNDims ||
                        m_pBaseType.GetShort16(2 + m_pBaseType.GetInt32(4)) != EVTToFT(iVarType & VariantCast.kBASE_VALUE_MASK))
                    throw new DSInvalidCastException (VariantCast.kInvalidCast);
                else {
                    bTypeVerified = true;
                }
            }

            // A scalar whose Variant type differs from the flex type's own Variant type is cast
            // first, so _CopyVTToFT finds an exact match.
            if ( !bTypeVerified && VariantCast.GetVariantType(value) != FTToEVT(fd.FTSGetFlexType(m_pBaseType), null))
                value = VariantCast.CastVariant(value,FTToEVT(fd.FTSGetFlexType(m_pBaseType), null));

            // calculate sizes of incoming value
            ObjectWrapper piFTSSize = new ObjectWrapper (new Integer(0));
            ObjectWrapper piDataSize = new ObjectWrapper (new Integer(0));
            _GetVTToFTSSize(value,piFTSSize,piDataSize, true);
            int iDataSize = ((Integer)piDataSize.getValue()).intValue();
            if (iDataSize == 0) {
                throw new DSDataException(kE_UNEXPECTED);
            }

            // set data size in base flex
            SetDataSize(iDataSize);
            // composite copy
            DataRef pEndTarget = m_pData.NewRef(m_iDataSize);
            // The copy must end exactly at the new end of the data area.
            DataRef pActual = _CopyVTToFT(
                    m_pData, m_pBaseType, pEndTarget,
                    value, VariantCast.GetVariantType(value), 1,
                    false, true);					// no fix -- fix later
            Assertion.Assert(pEndTarget.Equals(pActual));

            // fix sizes for the entire flex structure
            _FixSizes();
        }
    }

    /**
     * Accepts any object through a Variant, under SetV(Variant)'s type rules.
     */
    synchronized void SetValue(Object pValue)
    throws DSDataException {
        Variant Val = new Variant();
        Val.setObject(pValue);
        SetV (Val);
    }

	/**
	 * Strings stored as kFD_AString or kFD_UString are decoded directly from the 32-bit count and
	 * the characters at offset 4; any other type is converted with VariantCast, and a failed cast
	 * is caught here and ends in the assertion.
	 */
	synchronized String GetVString() {
	    _SanityCheck();
	    
		String str = null;
		if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_AString) {
			int iStrLen = m_pData.GetInt32();
			str = new String(m_pData.GetNBytes(iStrLen,4));
		} else if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_UString) {
			int iStrLen = m_pData.GetInt32();
			ObjectWrapper charArray = new ObjectWrapper (new char[0]);
			DataRef.CastArray (m_pData.GetNBytes(iStrLen*2,4),charArray);
			str = new String((char[])charArray.getValue());
		}
	    else {
    		try {
    		    Variant vTemp = new Variant();
    		    // vTemp only supplies the string Variant type code for the cast.
    		    vTemp.setString("");
    		    vTemp = VariantCast.CastVariant(GetVVariant(false),VariantCast.GetVariantType(vTemp));
    			str = (String)VariantCast.GetValueAsObject(vTemp);
    		} catch (DSDataException e) {
    		    Assertion.Assert(false);
    		}
	    }
	    return str;
	}

	/**
	 * Reads a kFD_I4 directly and casts any other type through a Variant whose only role is to
	 * supply the int type code.
	 */
	synchronized int GetVI32() throws DSDataException {
	    _SanityCheck();
	    
		int iValue = 0;
		if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_I4)
			iValue = m_pData.GetInt32();
		else {
		    Variant vTemp = new Variant();
		    vTemp.setInt(0);
		    vTemp = VariantCast.CastVariant(GetVVariant(false),VariantCast.GetVariantType(vTemp));
		    iValue = vTemp.getAsInt();
		}
		return iValue;
	}

	/**
	 * Same as GetVI32, for kFD_R4 and float.
	 */
	synchronized float GetVF4() throws DSDataException {
	    _SanityCheck();
	    
		float fValue = 0;
		if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_R4)
			fValue = m_pData.GetFloat32();
		else {
		    Variant vTemp = new Variant();
		    vTemp.setFloat(0);
		    vTemp = VariantCast.CastVariant(GetVVariant(false),VariantCast.GetVariantType(vTemp));
            fValue = vTemp.getAsFloat();
		}
		return fValue;
	}

	/**
	 * Same as GetVI32, for kFD_R8 and double.
	 */
	synchronized double GetVF8() throws DSDataException {
	    _SanityCheck();
	    
		double dValue = 0;
		if (fd.FTSGetFlexType(m_pBaseType) == FLEXTYPE.kFD_R8)
			dValue = m_pData.GetDouble64();
		else {
		    Variant vTemp = new Variant();
		    vTemp.setDouble(0);
		    vTemp = VariantCast.CastVariant(GetVVariant(false),VariantCast.GetVariantType(vTemp));
            dValue = vTemp.getAsDouble();
		}
		return dValue;
	}

	/**
	 * Decodes this object's own packet and data through GetVariant.
	 */
	synchronized Variant GetVVariant(boolean bGetCmplx) throws DSDataException {
	    _SanityCheck();
	    
		Variant Var = new Variant();
		DataRef pData = m_pData.NewRef(0);
		return GetVariant(Var, m_pPacket, pData, bGetCmplx);
	}

	/**
	 * Decodes the value described by packet pf, with data at ppData, into a Variant: arrays become
	 * Java arrays, clusters an Object[] of element values, and any other type a scalar from
	 * _CopyFTtoVT.
	 */
	synchronized Variant GetVariant(
	        Variant pVar,
	        DataRef pf, DataRef ppData,
	        boolean bGetCmplx)
	throws DSDataException {
	    _SanityCheck();
	    
		DataRef pfts = fd.FDGetBaseFTS(pf);
		ObjectWrapper VarWrap = new ObjectWrapper(pVar);

		short ft = fd.FTSGetFlexType(pfts);
		if (ft == FLEXTYPE.kFD_Array) {
			int nDims = fd.FTSGetArrayNDims(pfts);
			short ftElt = fd.FDGetBaseType(fd.FTSGetArrayFD(pfts));
			// Arrays of two or more dimensions are read as one flat run of elements after the
			// dimension sizes and then regrouped into nested arrays.
			if (nDims != 1) {
			    Assertion.Assert(nDims < fd.kFD_MaxArrDims);
			    int [] iDimSizes = new int[nDims];

				DataRef pData = ppData.NewRef(0);
				int iTotalElts = 1;
                int i; 
				// Each 32-bit dimension size is read in turn; their product is the element count,
				// so any zero dimension leads to the flat return below.
				for (i = 0; i < nDims; i++) {
				    iDimSizes[i] = pData.GetInt32();
				    iTotalElts *= iDimSizes[i];
				    pData.IncrementIndex(4);
				}

				_CopyFTtoVT(VarWrap, VariantCast.kONEDIMVALUE + FTToEVT(ftElt, null),
						pData, ftElt, iTotalElts, false);

				// Arrays are passed up as multidimensional arrays...
				// so we have to decompose [][][] into [][] -> [][] -> []

				Object pBaseLevel =
				        ((Variant) VarWrap.getValue()).getObject();

				// An empty array is returned flat, without regrouping.
				if (iTotalElts == 0) {
				    return (Variant)VarWrap.getValue();
				}

				// Numeric and bool elements come back as one primitive array, so PartitionArray
				// first splits it by the last dimension and one fewer level remains to build. For
				// dimensions {2, 3, 4} of such a type it receives 4 and nDims drops to 2, so the
				// loop below runs once with i = 0 and splits that level into 2 groups of fromLen /
				// 2 entries.
				if (VariantCast.IsNumeric(FTToEVT(ftElt, null)) || ftElt==FLEXTYPE.kFD_Bool) {
					pBaseLevel = DataRef.PartitionArray(pBaseLevel, iDimSizes[nDims-1]);
					nDims--;	// it's now unidimensional, will reduce step-wise
				}

				pBaseLevel = (Object [])pBaseLevel;

				// Each pass groups the current level into iDimSizes[i] arrays of toLen entries,
				// entry k of group j coming from position j × toLen + k.
				for (i = nDims - 2; i > -1; i--) {
					int fromLen = Array.getLength(pBaseLevel);
					Assertion.Assert(fromLen % iDimSizes[i] == 0);
					int toLen = fromLen / iDimSizes[i];

					Object[] tmp = new Object[iDimSizes[i]];
					for (int j = 0; j < iDimSizes[i]; j++) {
					    tmp[j] = new Object[toLen];
						for (int k = 0; k < toLen; k++)
						{
							((Object[])tmp[j])[k] = ((Object[])pBaseLevel)[j * toLen + k];
						}
					}
					pBaseLevel = tmp;
				}
				Variant Var = new Variant();
				Var.setObject(pBaseLevel);
				return Var;
			}
			// A one-dimensional array holds its 32-bit element count and then the elements.
			int iDimSize = ppData.GetInt32();
			_CopyFTtoVT(VarWrap, VariantCast.kONEDIMVALUE
					+ FTToEVT(ftElt,null), ppData.NewRef(4), ftElt, iDimSize, false);

		} else if (ft == FLEXTYPE.kFD_Cluster) {
		    // the elements of a nested packet are taken from a flex of its own
		    CWFlex pClust = this;
		    // pf is compared by reference with this object's own packet ref.
		    if (pf != m_pPacket) {
		        pClust = new CWFlex();
		        pClust.Init(pf, null);
		    }
		    // Each element value is read through a view from Elt and turned into a plain object by
		    // GetValue.
		    int iElts = fd.FTSGetClustNElts (pfts);
		    Object []returnVal = new Object[iElts];
		    for (int i = 0; i < iElts; i++) {
		        returnVal[i] = pClust.Elt(i).GetValue();
		    }
		    Variant ReturnVal = new Variant();
		    ReturnVal.setObject(returnVal);
		    return ReturnVal;
		} else {
			_CopyFTtoVT(VarWrap, FTToEVT(ft, null), ppData, ft, 1, false);
		}
		return (Variant) VarWrap.getValue();
	}

	synchronized Object GetValue() throws DSDataException {
		Variant Val = GetVVariant (false);
		return (VariantCast.GetValueAsObject(Val));
	}

	/**
	 * Converts one element's type code and data between the stream byte order of the GetIntel and
	 * SetIntel accessors and machine order, leaving StartTCID past the element's type description
	 * and StartData past its data. bFromIntel reads stream order and writes machine order;
	 * otherwise the reverse. With bSwapTCID false the type bytes are already in machine order and
	 * are only read.
	 */
	private void SwapElt(
	        DataRef StartTCID,					// may be on packet or internal buffer
	        DataRef StartData,					// data to be swapped
	        boolean bFromIntel,		// true = opposite of system
	        boolean bSwapTCID) {
        // Swap at CWFlex level, not packet level.
        short EltType = 0;

        if (bSwapTCID) {
            if (bFromIntel) {
                EltType = StartTCID.GetIntelShort16();
                // Swap from intel into target type
                StartTCID.SetShort16(EltType);
            } else {
                EltType = StartTCID.GetShort16();
                // Swap from machine byte order back into intel
                StartTCID.SetIntelShort16(EltType);
            }
        } else {
            EltType = StartTCID.GetShort16();
        }
        // Now the data pointer is where it should start.
        StartTCID.IncrementIndex(2);
        // Fixed-size types swap 2, 4 or 8 bytes by their swap size; any other swap size is only
        // skipped.
        if (EltType <= fd.kFD_LastSimpleType) {											// fix-size
            switch (fd.FTSGetSwapSize(EltType)) {
                case 2:
                    StartData.SetShort16(StartData.GetIntelShort16());
                    break;
                case 4:
                    StartData.SetInt32(StartData.GetIntelInt32());
                    break;
                case 8:
                    StartData.SetLong64(StartData.GetIntelLong64());
                    break;
            } // Otherwise, just increment!
            StartData.IncrementIndex(fd.FTSGetSwapSize(EltType));
        } else if ((EltType & FLEXELTTYPE.kFD_AttrElt) != 0) {
            Assertion.Assert(EltType == 16386 || EltType == 16387);
            // An attribute entry holds a whole nested packet after its code: ConvertFromIntel
            // converts it, and the entry that follows is handled with the same data ref.
            DataRef fdAttrStart = StartTCID.NewRef(0);
            int iTotalRead =
                ConvertFromIntel(fdAttrStart, bFromIntel);
            SwapElt(fdAttrStart.NewRef(iTotalRead), StartData, bFromIntel, true);
        } else {
            switch (EltType) {
                case FLEXTYPE.kFD_Array: {
                    // Swap the dimensions and advance the packet
                    // the same # bytes as it took
                    short iDims = 0;
                    // Array type layout: dimension count at 2, 32-bit offset at 4, element type at
                    // 8, as InitArray writes it.
                    if (bSwapTCID) {
                        if (bFromIntel) {
                            iDims = StartTCID.GetIntelShort16();
                            StartTCID.SetShort16(iDims);
                        } else {
                            iDims = StartTCID.GetShort16();
                            StartTCID.SetIntelShort16(iDims);
                        }
                    } else
                        iDims = StartTCID.GetShort16();
                    StartTCID.IncrementIndex(2);

                    // Now the packet points to the data pointer
                    // Since it's a long we'll have to swap it.
                    if (bSwapTCID)
                        StartTCID.SetInt32(StartTCID.GetIntelInt32());
                    StartTCID.IncrementIndex(4);
                    // The element count is the product of the dimension sizes at the start of the
                    // data, each read in whichever order it has before being rewritten.
                    int iTotalElts = 1;
                    // Swap the dimension sizes.
                    for (int i = 0; i < iDims; i++) {
                        if (bFromIntel) {
                            iTotalElts *= StartData.GetIntelInt32();
                            StartData.SetInt32(StartData.GetIntelInt32());
                        } else {
                            iTotalElts *= StartData.GetInt32();
                            StartData.SetIntelInt32(StartData.GetInt32());
                        }
                        StartData.IncrementIndex(4);
                    }

                    // Now that all the dimensions are sorted out, swap the
                    // data in the packet.
                    DataRef BeginElts = StartTCID.NewRef(0);
                    // All elements share one element type, which must be converted exactly once
                    // and read in machine order every time: from stream order the first element
                    // converts it, toward stream order the last one does, and the rest only read
                    // it.
                    for (int i = 0; i < iTotalElts; i++) {
                        if (i == 0 && bFromIntel) {
                            SwapElt(BeginElts, StartData, bFromIntel, true);
                        } else
                        if (i == (iTotalElts - 1) && !bFromIntel) {
                            SwapElt(BeginElts, StartData, bFromIntel, true);
                        }
                        else {
                            SwapElt(BeginElts, StartData, bFromIntel, false);
                        }
                        // Steps BeginElts back to the element type's start for the next element.
                        BeginElts.IncrementIndex(-BeginElts.Difference(StartTCID));
                    }
                    // After the elements the data is padded; StartTCID then goes back to the
                    // 32-bit offset at byte 4 and forward by its value, ending past the type, 4 +
                    // 6 = 10 bytes in for types built here.
                    StartData.IndexRTM2();
                    StartTCID.IncrementIndex(-4);
                    if (bFromIntel)
                        StartTCID.IncrementIndex(StartTCID.GetInt32());
                    else
                        StartTCID.IncrementIndex(StartTCID.GetIntelInt32());
                    break;
                }
                // Cluster type: an element count, then per element a 32-bit entry size and that
                // element's own type, walked recursively along with its data.
                case FLEXTYPE.kFD_Cluster: {
                    // swap the # of elements and advance the packet
                    // to the head of the first element's FTS
                    short iDims;
                    if (bSwapTCID) {
                        if (bFromIntel) {
                            iDims = StartTCID.GetIntelShort16();
                            StartTCID.SetShort16(iDims);
                        } else {
                            iDims = StartTCID.GetShort16();
                            StartTCID.SetIntelShort16(iDims);
                        }
                    } else
                        iDims = StartTCID.GetShort16();
                    StartTCID.IncrementIndex(2);

                    // run through the elements
                    // swap the SIZE, advance the packet over it
                    // then swap the element

                    for (int i = 0; i < iDims; i++) {
                        if (bSwapTCID)
                            StartTCID.SetInt32(StartTCID.GetIntelInt32());
                        StartTCID.IncrementIndex(4);

                        SwapElt(StartTCID, StartData, bFromIntel, bSwapTCID);
                        StartData.IndexRTM2();
                    }
                    break;
                }
                // kFD_FlexData data is itself a whole packet.
                case FLEXTYPE.kFD_FlexData: {
                    // advance the data pointer to the end of the nested packet
                    StartData.IncrementIndex(
                            ConvertFromIntel(
                                    StartData.NewRef(0), bFromIntel));
                    break;
                }
                // 8-bit strings convert the 32-bit count, then skip the characters padded with
                // fd.RTM2.
                case FLEXTYPE.kFD_AString: {
                    int istrlen = 0;
                    if (bFromIntel) {
                        istrlen = StartData.GetIntelInt32();
                        StartData.SetInt32(istrlen);
                    } else {
                        istrlen = StartData.GetInt32();
                        StartData.SetIntelInt32(istrlen);
                    }
                    StartData.IncrementIndex(4 + fd.RTM2(istrlen));
                    break;
                }
                // 16-bit strings convert the count and then each 2-byte character.
                case FLEXTYPE.kFD_UString: {
                    int istrlen = 0;
                    if (bFromIntel) {
                        istrlen = StartData.GetIntelInt32();
                        StartData.SetInt32(istrlen);
                    } else {
                        istrlen = StartData.GetInt32();
                        StartData.SetIntelInt32(istrlen);
                    }
                    StartData.IncrementIndex(4);
                    // Now the data needs swapping
                    for (int i = 0; i < istrlen; i++) {
                        // 2-bytes at a time!
                        StartData.SetShort16(StartData.GetIntelShort16());
                        StartData.IncrementIndex(2);
                    }
                    break;
                }
                default: {
                    System.out.println("SwapElt: bad type value "+EltType+"at byte "+StartTCID.m_iArrayIndex);
                    Assertion.Assert(false);
                }
            }
        }
    }

	/**
	 * Converts a whole packet at StartPacket between stream and machine byte order and returns its
	 * size. After the 32-bit size it walks the entries: attribute entries recurse into their
	 * nested packets, and the base type with its data goes to SwapElt once the data's start is
	 * found. StartPacket itself is never moved, only read and written at offsets.
	 */
	int ConvertFromIntel(
	        DataRef StartPacket,
	        boolean bFromIntel) {		// else opposite of system
	    int iSize;
	    if (bFromIntel) {
	        iSize = StartPacket.GetIntelInt32();
	        StartPacket.SetInt32(iSize);
	    } else {
	        iSize = StartPacket.GetInt32();
	        StartPacket.SetIntelInt32(iSize);
	    }
	    int iTotalRead = 4;

	    // Entry codes are read in their current order: stream order when converting from it,
	    // machine order otherwise.
	    while (iTotalRead < iSize) {
	        short TCID = 0;
	        if (bFromIntel)
	            TCID = StartPacket.GetIntelShort16(iTotalRead);
	        else
	            TCID = StartPacket.GetShort16(iTotalRead);
	        DataRef Base = StartPacket.NewRef(iTotalRead);
    		DataRef StartTCID = StartPacket.NewRef(iTotalRead);
    		DataRef StartData = StartPacket.NewRef(iTotalRead + 2);
    		if (TCID <= fd.kFD_LastSimpleType) {
    		    SwapElt(StartTCID, StartData, bFromIntel, true);
    		    // the data is padded to an even size, as for 1-byte types
    		    iTotalRead += fd.RTM2(StartData.Difference(Base));
		    } else if ((TCID & FLEXELTTYPE.kFD_AttrElt) == 0) {
		        switch (TCID) {
		            // For an array, StartData must skip the rest of the type: 2 for the dimension
		            // count, then the value of the 32-bit offset, landing 2 + 2 + 6 = 10 bytes
		            // past the start of the code for types built here.
		            case FLEXTYPE.kFD_Array: {
		                StartData.IncrementIndex(2);
		                if (bFromIntel)
		                    StartData.IncrementIndex(StartData.GetIntelInt32());
		                else
		                    StartData.IncrementIndex(StartData.GetInt32());
		                SwapElt(StartTCID, StartData, bFromIntel, true);
		                break;
		            }
		            // For a cluster it skips the count and then each element entry by its 32-bit
		            // entry size.
		            case FLEXTYPE.kFD_Cluster: {
		                short iElts = 0;
		                if (bFromIntel)
		                    iElts = StartData.GetIntelShort16();
		                else
		                    iElts = StartData.GetShort16();
		                StartData.IncrementIndex(2);
		                for (int i = 0; i < iElts; i++) {
		                    if (bFromIntel) {
		                        StartData.IncrementIndex(StartData.GetIntelInt32());
		                    } else {
		                        StartData.IncrementIndex(StartData.GetInt32());
		                    }
		                }
		                SwapElt(StartTCID, StartData, bFromIntel, true);
		                break;
		            }
		            case FLEXTYPE.kFD_AString:
		            case FLEXTYPE.kFD_UString: {
		                SwapElt(StartTCID, StartData, bFromIntel, true);
		                break;
		            }
		            default: {
		                Assertion.Assert(false);
		            }
		        }
		        // The entry's length is how far StartData ended up from the code.
		        iTotalRead += StartData.Difference(Base);
		    } else {
		        // An attribute entry: its 2-byte code is rewritten here, then the nested packet's
		        // returned size is added.
		        StartPacket.SetShort16(StartPacket.GetIntelShort16(iTotalRead), iTotalRead);
		        iTotalRead += 2;
		        iTotalRead += ConvertFromIntel(StartPacket.NewRef(iTotalRead), bFromIntel);
		    }
	    }
	    return iTotalRead;
	}

	/**
	 * Replaces this object with a packet read from pIstrm. It first reads the 4-byte size with
	 * GetIntelInt32, grows the array to that size and reads the remaining bytes at offset 4, so a
	 * size of 26 reads 4 then 22 bytes. Sizes below 4 throw IOException. The bytes are then turned
	 * into machine order and the cached refs derived.
	 */
	synchronized void Read(CWIstream pIstrm) throws IOException {
	    _SanityCheck();
	    
		// Deactivate detaches any views; a former root keeps and reuses its array, while a former
		// view gets a new one in _InitBlock.
		Deactivate();

		ObjectWrapper piRead = new ObjectWrapper(new Integer(0));
		int iTotalRead = 0;
		int iSize = 4;
		_InitBlock(iSize);

		while (iSize>0) {
			pIstrm.Read(m_pPacket.NewRef(iTotalRead),
					iSize, piRead);

			int iRead = ((Integer) (piRead.getValue())).intValue();
			// Each Read call must deliver everything requested.
			Assertion.Assert(iSize == iRead);

			iTotalRead += iRead;
			iSize -= iRead;

			// Grab the size and reallocate the data buffer.
			if (4 == iTotalRead) {
				iSize = m_pPacket.GetIntelInt32();
				if (iSize < 4)
					throw new IOException("Invalid packet size: " + iSize);
				m_pDataBuffer.SetSize(iSize);

				// The packet ref is taken again after the array is resized.
				m_pPacket = m_pDataBuffer.NewRef(0);

				// The 4 size bytes are already in; a packet of exactly 4 bytes ends the loop here.
				iSize -= 4;
			}
		}
		ConvertFromIntel(m_pPacket.NewRef(0), true);
		_FixCacheAndActivate();

    }

	/**
	 * Writes this object's packet to pIstrm in stream byte order, converting in place and back.
	 * The size is read first, while the size field is still in machine order.
	 */
	synchronized void Write(CWIstream pIstrm) throws IOException {
		_SanityCheck();
		Assertion.Assert(m_pPacket !=null);
		int iSize = fd.FDGetPacketSize(m_pPacket);
		int iWritten = 0;

		ConvertFromIntel(m_pPacket, false);
		try {
		    pIstrm.Write(m_pPacket, iSize, new ObjectWrapper(new Integer(0)));
		} finally {
		    // back to this machine's byte order, so the flex can still be read and written
		    ConvertFromIntel(m_pPacket, true);
		}
	}

	// Extract the value of a flex type into a Variant.
	private void _CopyFTtoVT(
	        ObjectWrapper pDst,
	        int vt,
	        DataRef ppSrc,
	        short ft,
	        int iCount,
	        boolean bCmplx)
			throws DSDataException {
		// Decodes iCount values of flex type ft from ppSrc into a Variant stored in pDst. Decoding
		// happens only when vt's base type is ft's own Variant type; otherwise pDst receives null.
		// One value with no array bits in vt gives a scalar Variant, anything else a Java array.
		DataRef pSrc = ppSrc.NewRef(0);

		boolean bOK = false;
		ObjectWrapper bDirectMatch = new ObjectWrapper(new Boolean(false));
		Variant destVal = null;
		Object [] destArray = null;

		int vtBest = FTToEVT(ft, bDirectMatch);
		boolean isArray = (vt & VariantCast.kDIMS_MASK) != 0;
		Assertion.Assert(iCount >=0);

		if ((vt & VariantCast.kBASE_VALUE_MASK) == vtBest)
		switch (ft) {
		case FLEXTYPE.kFD_I1:
		case FLEXTYPE.kFD_UI1:
		case FLEXTYPE.kFD_Bool:
		case FLEXTYPE.kFD_I2:
		case FLEXTYPE.kFD_UI2:
		case FLEXTYPE.kFD_I4:
		case FLEXTYPE.kFD_UI4:
		case FLEXTYPE.kFD_R4:
		case FLEXTYPE.kFD_Error:
		case FLEXTYPE.kFD_I8:
		case FLEXTYPE.kFD_R8:
		{		// primitive copy
			// Fixed-size values are decoded by _CopyFDSimpleToVT, which widens unsigned types.
			destVal = _CopyFDSimpleToVT(pSrc,ft, vt, iCount);
			break;
		}
		case FLEXTYPE.kFD_FileTime:
		{
			destArray = new Timestamp[iCount];
			destVal = new Variant();
			for (int i = 0; i < iCount; i++) {
			    // Each 8-byte value becomes a Timestamp through FDFileTimeToVTTimestamp.
			    destArray[i] = FDFileTimeToVTTimestamp (pSrc.GetLong64());
				pSrc.IncrementIndex(8);
			}
			if (iCount == 1 && !isArray) {
				destVal.setTimestamp ((Timestamp)destArray[0]);
			} else {
				destVal.setObject (destArray);
			}
			break;
		}
		case FLEXTYPE.kFD_Date:
		{			// ext dt
			destArray = new Time[iCount];
			destVal = new Variant();

			for (int i = 0; i < iCount; i++) {
				// Each 8-byte double becomes a Time through FDDateToVTTime.
				destArray[i] = FDDateToVTTime (pSrc.GetDouble64());
				pSrc.IncrementIndex(8);
			}

			if (iCount == 1 && !isArray) {
				destVal.setTime ((Time)destArray[0]);
			} else {
				destVal.setObject (destArray);
			}
			break;
		}
		case FLEXTYPE.kFD_AString:
		{			// string copy
			destArray = new String[iCount];
			if (iCount == 1 && !isArray) {
			    int iStrLen = pSrc.GetInt32();
			    destVal = new Variant(Variant.STRING);
			    destVal.setString(new String(pSrc.GetNBytes(iStrLen,4)));
			    pDst.setValue(destVal);
			    break;
			} else
				for (int i = 0; i < iCount; i++) {
					int iStrLen = pSrc.GetInt32();
					destArray[i] =
						new String(pSrc.GetNBytes(iStrLen,4));
					// Each 8-bit string takes 4 bytes of count plus its characters, with no
					// padding between strings here.
					pSrc.IncrementIndex(iStrLen + 4);
				}
			
			destVal = new Variant();
			destVal.setObject (destArray);			
			break;
		}
		case FLEXTYPE.kFD_FlexData:
		{
		    destArray = new Object[iCount];
            destVal = new Variant();
            for (int i = 0; i < iCount; i++) {
                // Each element is a whole nested packet decoded recursively, then skipped by its
                // size field.
                Variant currentVariant =
                    GetVariant(destVal, pSrc, fd.FDGetDataPtr(pSrc), bCmplx);
                destArray[i] = VariantCast.GetValueAsObject(currentVariant);
                pSrc.IncrementIndex(fd.FDGetPacketSize(pSrc));
            }
            if (iCount == 1 && !isArray) {
                destVal.setObject((destArray[0]));
            } else
                destVal.setObject (destArray);
			break;
		}
		case FLEXTYPE.kFD_UString:
		{			// ustring copy
			destArray = new String[iCount];
			destVal = new Variant();
			for (int i = 0; i < iCount; i++) {
			    int iUStrLen = pSrc.GetInt32();
			    byte []buffer = pSrc.GetNBytes(iUStrLen*2,4);
			    ObjectWrapper pCharArray = new ObjectWrapper (new char[0]);
			    DataRef.CastArray (buffer, pCharArray);
				
				destArray[i] = new String((char[])pCharArray.getValue());
				// A 16-bit string takes 4 bytes of count plus two bytes per character.
				pSrc.IncrementIndex(iUStrLen*2 + 4);
			}
			if (iCount == 1 && !isArray) {
				destVal.setString((String)destArray[0]);
			} else {
				destVal.setObject(destArray);
			}
			break;
		}
		default:
			Assertion.Assert(false);
			break;
		}

		pDst.setValue(destVal);
	}

    /**
     * Reads fixed-size values into a Variant: one value with no array bits in evt gives a scalar,
     * otherwise a Java array of the Variant class's type. Unsigned types are read at their stored
     * width and masked into the next wider signed type, so a kFD_UI1 byte of -1 becomes short 255
     * and a kFD_UI2 value of -1 becomes int 65535.
     */
    private Variant _CopyFDSimpleToVT(DataRef pSrc, short ft, int evt, int iCount)  {
		Variant returnVar = new Variant();
		if (iCount == 1 && (evt & VariantCast.kDIMS_MASK) == 0) {
			switch (evt) {
				case VariantCast.kByteClass: 
					returnVar.setByte(pSrc.GetByte8());
					break;
				case VariantCast.kShortClass:
					if (ft != FLEXTYPE.kFD_UI1)
						returnVar.setShort(pSrc.GetShort16());
					else {
						short nUnsigned0 = pSrc.GetByte8();
						nUnsigned0 &= 0xFF;
						returnVar.setShort(nUnsigned0);
					}
					break;
				case VariantCast.kIntegerClass: 
					if (ft != FLEXTYPE.kFD_UI2)
						returnVar.setInt(pSrc.GetInt32());
					else {
						int nUnsigned0 = pSrc.GetShort16();
						nUnsigned0 &= 0xFFFF;
						returnVar.setInt(nUnsigned0);
					}
					break;
				case VariantCast.kLongClass:
					if (ft != FLEXTYPE.kFD_UI4)
						returnVar.setLong(pSrc.GetLong64());
					else {
						long nUnsigned0 = pSrc.GetInt32();
						nUnsigned0 &= 0xFFFFFFFFL;
						returnVar.setLong(nUnsigned0);
					}
					break;
				case VariantCast.kFloatClass:
					returnVar.setFloat(pSrc.GetFloat32());
					break;
				case VariantCast.kDoubleClass: 
					returnVar.setDouble(pSrc.GetDouble64());
					break;
				case VariantCast.kBooleanClass:
					// Any nonzero byte is true; _CopyVTToFT stores true as -1.
					if (pSrc.GetByte8() == 0)
						returnVar.setBoolean(false);
					else
						returnVar.setBoolean(true);
					break; 
				default:
					Assertion.Assert(false);
			}
		} else if (iCount >= 0) {
		    Object pArray = null;
			// Array elements are read at a stride of their stored width, so a kFD_UI2 array is
			// read every 2 bytes even though it becomes int[].
			switch (evt & VariantCast.kBASE_VALUE_MASK) {
				case VariantCast.kByteClass: 
					pArray = new byte[iCount];
					for (int i = 0; i < iCount; i++) {
						((byte[])pArray)[i] = pSrc.GetByte8(i*1);
					}
					break;
				case VariantCast.kShortClass:
					pArray = new short[iCount];									// short
					if (ft != FLEXTYPE.kFD_UI1)
						for (int i = 0; i < iCount; i++) {
							((short[])pArray)[i] = pSrc.GetShort16(i*2);
					} else {
					    short nUnsigned0;
						for (int i = 0; i < iCount; i++) {
							nUnsigned0 = pSrc.GetByte8(i*1);
							nUnsigned0 &= 0xFF;
							((short[])pArray)[i] = nUnsigned0;
						}
					}
					break;
				case VariantCast.kIntegerClass: 
					pArray = new int[iCount];													// int
					if (ft != FLEXTYPE.kFD_UI2)
						for (int i = 0; i < iCount; i++) {
							((int[])pArray)[i] = pSrc.GetInt32(i*4);
					} else {
					    int nUnsigned0;
						for (int i = 0; i < iCount; i++) {
							nUnsigned0 = pSrc.GetShort16(i*2);
							nUnsigned0 &= 0xFFFF;
							((int[])pArray)[i] = nUnsigned0;
						}
					}
					break;
				case VariantCast.kLongClass:
					pArray = new long[iCount];
					if (ft != FLEXTYPE.kFD_UI4)
						for (int i = 0; i < iCount; i++) {
							((long[])pArray)[i] = pSrc.GetLong64(i*8);
					} else											// unsigned case
					{
					    long nUnsigned0;
						for (int i = 0; i < iCount; i++) {
							nUnsigned0 = pSrc.GetInt32(i*4);
							nUnsigned0 &= 0xFFFFFFFFL;	// convert to unsigned
							((long[])pArray)[i] = nUnsigned0;
						}
					}
					break;
				case VariantCast.kFloatClass:
					pArray = new float[iCount];
					for (int i = 0; i < iCount; i++)
						((float[])pArray)[i] = pSrc.GetFloat32(i*4);
					break;
				case VariantCast.kDoubleClass: 
					pArray = new double[iCount];												// double
					for (int i = 0; i < iCount; i++)
						((double[])pArray)[i] = pSrc.GetDouble64(i*8);
					break;
				case VariantCast.kBooleanClass:
					pArray = new boolean[iCount];
					for (int i = 0; i < iCount; i++) {
						if (pSrc.GetByte8(i * 1) == 0)
							((boolean[]) pArray)[i] = false;
						else
							((boolean[]) pArray)[i] = true;
					}
					break; 
				default:
					Assertion.Assert(false);
			}
			returnVar.setObject(pArray);
		}
		
		return returnVar;
	}

// determine FTS size and data size from incoming VT
	
	private void _GetVTToFTSSize(
	        Variant pVar,
	        ObjectWrapper piFTSSize,
	        ObjectWrapper piDataSize,
	        boolean bAddDimSize)
	throws DSDataException {
		// Check that both output wrappers are valid.
		Assertion.Assert(piFTSSize!=null && piDataSize!=null);

		// Get the VT and see what they want from us.
		int iFTSSize = 0;
		// Computes the type description size and data size that _GenerateFTSFromVT and _CopyVTToFT
		// will need for a Variant. Scalars take a 2-byte type and a string's data is 4 + 2 per
		// char, so "abc" gives 10; a CWFlex takes its whole packet, other types their fixed size.
		// Arrays take a 10-byte type and 4 data bytes per dimension when bAddDimSize is set.
		int iDataSize = 0;
		boolean bDynamic = false;
		ObjectWrapper pbDynamic = new ObjectWrapper (new Boolean (false));
		int vt = VariantCast.GetVariantType(pVar);

		// Check for array
		if ((vt & VariantCast.kBASE_VALUE_MASK) == vt) {
			// This is a basic type, no arrays or anything.
			iFTSSize = 2;				// One 16-bit type code
			switch (vt) {
				case VariantCast.kStringClass:
				    iDataSize =
						4 + ((String)VariantCast.GetValueAsObject(pVar)).length()*2;
					break;
			case VariantCast.kCWFlexClass:
			    DataRef pPacket = ((CWFlex)VariantCast.GetValueAsObject(pVar)).m_pPacket;
					iDataSize = fd.FDGetPacketSize(pPacket);
					break;
			default:
			    // A type with no flex code is rejected, and fixed-size types must not report
			    // themselves as dynamic.
			    short ft = EVTToFT(vt);
				if (ft == 0)
					throw new DSDataException(kE_UNEXPECTED);
				pbDynamic = new ObjectWrapper(new Boolean(bDynamic));
				iDataSize =
						fd.FTSGetDataSize(ft, pbDynamic);
				Assertion.Assert(!((Boolean)pbDynamic.getValue()).booleanValue());

			}
		} else {
			// This is an array.
			iFTSSize = 10;
			int iDims = (vt & VariantCast.kDIMS_MASK) / VariantCast.kONEDIMVALUE;
			int iBaseType = vt & VariantCast.kBASE_VALUE_MASK;
			int iTotalElts = 1;

			if (iDims > 0) {
				// A one-dimensional primitive array is counted by its length; other arrays by the
				// product of the sizes GetDimSizes lists before the -1 end marker.
				if (iBaseType != VariantCast.kObjectArrayClass && iDims == 1) {
					 iTotalElts = Array.getLength(VariantCast.GetValueAsObject(pVar));
				} else {
					// Get the dimension information
					ObjectWrapper piDimSizes = new ObjectWrapper (new int[0]);

					VariantCast.GetDimSizes (piDimSizes, pVar);
					
					int [] iDimSizes = (int[]) piDimSizes.getValue();
					for (int i = 0; iDimSizes[i]!= -1; i++) {
						iTotalElts = iTotalElts*iDimSizes[i];
					}
				}
				
				// Only add dimension information if the caller asks us to.
				if (bAddDimSize)
					iDataSize = iDims*4;		// This is an Int32 for every dimension
				else
					iDataSize = 0;

				// Get the element FTS type.
				short ftElt = EVTToFT(vt & VariantCast.kBASE_VALUE_MASK);
				int iFTEltDataSize =
						fd.FTSGetDataSize(ftElt, pbDynamic);
				bDynamic = ((Boolean)pbDynamic.getValue()).booleanValue();
				// Fixed-size elements multiply out, 5 elements of size E adding 5E; dynamic ones
				// are sized one by one from the first dimension, each through fd.RTM2 and without
				// dimension bytes.
				if (!bDynamic) {
					iDataSize += iTotalElts*iFTEltDataSize;
				} else {
					Object [] Dimension = (Object[])pVar.getObject();
					ObjectWrapper piEltFTSSize = new ObjectWrapper (new Integer (0));
					ObjectWrapper piEltDataSize = new ObjectWrapper (new Integer (0));
					Variant vElt = new Variant();
					int DimSize = Array.getLength(Dimension);
					for (int i=0; i < DimSize; i++) {
                        vElt.setObject(Dimension[i]);
                        _GetVTToFTSSize(vElt, piEltFTSSize, piEltDataSize, false);
                        iDataSize += fd.RTM2(((Integer)piEltDataSize.getValue()).intValue());
                    }
                }
            }
        }
// Check for variant array
        if ((vt & VariantCast.kCLUSTER_TYPE_MASK) != 0) {
            // The heterogeneous form replaces the data size: a 4-byte count, then per element a
            // 4-byte entry size, its type and its padded data, the layout _CopyVT_HeArrayToFDArray
            // writes.
            iDataSize = 4;		// This is an Int32 for the element count
            Object [] FirstDimension = (Object[])pVar.getObject();
            int iTotalElts = Array.getLength(FirstDimension);
            Variant vElt = new Variant();
            ObjectWrapper piEltFTSSize = new ObjectWrapper(new Integer(0));
            ObjectWrapper piEltDataSize = new ObjectWrapper(new Integer(0));
            for (int i = 0; i < iTotalElts; i++) {
                vElt.setObject(FirstDimension[i]);
                _GetVTToFTSSize(vElt, piEltFTSSize, piEltDataSize, true);
                iDataSize += 4 +
                        ((Integer)piEltFTSSize.getValue()).intValue() +
                        fd.RTM2(((Integer)piEltDataSize.getValue()).intValue());
            }
        }
        piFTSSize.setValue(new Integer(iFTSSize));
        piDataSize.setValue(new Integer(iDataSize));
    }
    /**
     * Writes the type description for pVar at pfts and returns the ref just past it. Scalars get
     * their 2-byte code, arrays the 10-byte form InitArray also builds, and a heterogeneous array
     * counts as one dimension of kFD_FlexData. Too little room or too many dimensions throws
     * DSDataException.
     */
    private DataRef _GenerateFTSFromVT(DataRef pfts, int iPftsSize, Variant pVar) throws DSDataException {
        // This function turns an incoming variant into an FTS.
        // pfts contains the beginning of the FTS for this basic type; iPftsSize is the
        //   room available for it.
        int vt = VariantCast.GetVariantType(pVar);

        short ft = EVTToFT(vt & VariantCast.kBASE_VALUE_MASK);
        Assertion.Assert(ft!=0);
        int iNDims = (vt & VariantCast.kDIMS_MASK) / VariantCast.kONEDIMVALUE;
        if ((vt&VariantCast.kCLUSTER_TYPE_MASK) != 0) {
            // Variant heterogeneous array:
            ft = FLEXTYPE.kFD_FlexData;
            iNDims = 1;
        }

        if (iNDims == 0) {
            int ikSimpleFTSSize = 2;
            if (ikSimpleFTSSize > iPftsSize)
                throw new DSDataException (kE_UNEXPECTED);
            pfts.SetShort16(ft);
            return pfts.NewRef(ikSimpleFTSSize);
        }

        // Build the array's FTS
        int ikArrayFTSSize = 10;
        if (ikArrayFTSSize > iPftsSize)
            throw new DSDataException(kE_UNEXPECTED);
        if (iNDims > fd.kFD_MaxArrDims)
            throw new DSDataException(kErrCWDSTooManyArrayDims);

        pfts.SetShort16(FLEXTYPE.kFD_Array);
        pfts.SetShort16((short)iNDims, 2);

        pfts.SetInt32(6, 4);
        pfts.SetShort16(ft, 8);
        return pfts.NewRef(ikArrayFTSSize);
    }

    /**
     * Turns a count of days, held as a double, into a Time that many milliseconds after the base
     * Date(0,0,1); 1.5 days lands 129,600,000 ms past it, with anything below a millisecond
     * dropped.
     */
    private Time FDDateToVTTime (double dDate) {
	    Date FDBase = new Date(0,0,1);
		Time JavaBase = new Time (0L);
		long lOffsetDifference = FDBase.getTime() - JavaBase.getTime();
		Double DDate = new Double(dDate*24*60*60*1000);
		long lDate = DDate.longValue();

		return (new Time(lOffsetDifference + lDate ));
	}

	/**
	 * Writes a 16-bit string from its flattened bytes, whose size must be even; the character
	 * count stored is half the byte count, so 6 bytes give 3. Too little room before pEnd throws
	 * DSDataException.
	 */
	private DataRef _CopyVT_StringToFDUStr(DataRef pDst, DataRef pEnd, DataRef pSrc, int iCount) throws DSDataException {
		if (pDst.Difference(pEnd) > 4)
			throw new DSDataException(kE_UNEXPECTED);

		Assertion.Assert((pSrc.GetSize()%2==0));

		pDst.SetInt32(pSrc.GetSize()/2);

		DataRef pDstElt = pDst;
		if (pEnd.Difference(pDstElt) < pSrc.GetSize())
			throw new DSDataException (kE_UNEXPECTED);
		pDstElt.SetNBytes(pSrc.GetNBytes(pSrc.GetSize()),pSrc.GetSize());
		pDstElt.IncrementIndex(pSrc.GetSize());

		return pDstElt;
	}

    /**
     * Turns a count of 100-nanosecond units after the base Date(-299,0,1) into a Timestamp, whole
     * seconds going into the time and the rest into the nanoseconds: 15,000,000 units give 1 s and
     * 500,000,000 ns. A negative value with a remainder borrows one second, so -5,000,000 gives -1
     * s plus 500,000,000 ns, half a second before the base.
     */
    private Timestamp FDFileTimeToVTTimestamp (long dTime) {
        Date FDBase = new Date(-299,0,1);
		Time JavaBase = new Time (0L);
		long lOffsetDifference = FDBase.getTime() - JavaBase.getTime();

		// FDTime stores 100 nanosecond chunks
	    Timestamp result = new Timestamp (lOffsetDifference + (dTime/10000000)*1000);
		
	    if (dTime > 0) {
		        result.setNanos((int)(dTime%10000000)*100);
	    } else {
	        if (dTime%10000000 != 0) {
		        result.setTime(result.getTime() - 1000);
		        result.setNanos((int)((10000000 - Math.abs(dTime%10000000))*100));
	      }
	  }
		return result;
	}

    /**
     * Inverse of FDDateToVTTime: the 64-bit value is taken as milliseconds on Date.getTime()'s
     * scale, the base is subtracted, and the result is stored as days, so 129,600,000 ms past the
     * base gives 1.5; pDst then moves past the 8 bytes.
     */
    private void _CopyVT_DateToFDDate(DataRef pSrc, DataRef pDst) {
		long lDataOffset = pSrc.GetLong64();

	    Date FDBase = new Date(0,0,1);
	    double FDTime = (double)lDataOffset - FDBase.getTime();
		FDTime /= ((double)24)*60*60*1000;	// result in days

		pDst.SetDouble64(FDTime);
		pDst.IncrementIndex(8);
	}

    /**
     * Stores the 64-bit value minus the base Timestamp's getTime() times 10,000, the base
     * expressed in 100-nanosecond units, and moves pDst past the 8 bytes.
     */
    private void _CopyVT_TimestampToFDFileTime(DataRef pSrc, DataRef pDst) {
		long lDataOffset = pSrc.GetLong64();

		Timestamp FDBase = new Timestamp(-299, 0, 1, 0, 0, 0, 0);
		long FDBase100Nanos = (FDBase.getTime())*10000;

		pDst.SetLong64((long)(lDataOffset - FDBase100Nanos));
		pDst.IncrementIndex(8);
	}

	/**
	 * Copies iCount fixed-size values, throwing DSDataException when the room before pEnd is less
	 * than iCount times the element size; the returned ref is just past the copy.
	 */
	private DataRef _CopyVT_SimpleToFDSimple( DataRef pDst, short ft, DataRef pEnd, DataRef pSrc, int iCount) throws DSDataException {
		int iEltSize = fd.FTSGetDataSize(ft, null);
		if (pEnd.Difference(pDst) < iCount* iEltSize)
			throw new DSDataException(kE_UNEXPECTED);
		fd.FDCopyBlock(pDst, pSrc, iCount, ft);
		return pDst.NewRef(iCount * iEltSize);
	}

    private DataRef _CopyVT_HoArrayToFDArray(
            DataRef pDest,
            DataRef pfts,
            DataRef pEnd,
            Variant pSource,
            int evt,
            boolean bCmplx) throws DSDataException {
        // Build the dims from the array.
        DataRef pDst = pDest.NewRef(0);
        // Writes a homogeneous array's data: one 32-bit size per dimension, then the elements.
        // Numeric and bool arrays are flattened into rows of the last dimension and each row's
        // bytes copied; other element types are copied one at a time with the array's element type
        // and padded at the end. An array with a zero dimension writes only the sizes.
        ObjectWrapper piDimSizes = new ObjectWrapper(new int[0]);
        VariantCast.GetDimSizes(piDimSizes, pSource);
        int iNumDims = 0;
        int iTotalElts = 1;
        int [] iDimSizes = (int[]) piDimSizes.getValue();
        while (iDimSizes[iNumDims] != -1) {
            pDst.SetInt32(iDimSizes[iNumDims]);
            iNumDims++;
            iTotalElts = iTotalElts * iDimSizes[iNumDims-1];
            pDst.IncrementIndex(4);
        }
        Assertion.Assert(iNumDims > 0);

        if (iTotalElts == 0)
            return pDst;

        // Hand over our variant and an empty array
        ObjectWrapper pSerialized = new ObjectWrapper(new Object[iTotalElts]);
        int iElts = VariantCast.FlattenNDArray(pSource, pSerialized, 0);

        // With dimensions {2, 3} a numeric array flattens into 2 rows of 3, a string array into 6
        // single elements.
        if (!VariantCast.IsNumericVector(evt&VariantCast.kBASE_VALUE_MASK) && (evt&VariantCast.kBASE_VALUE_MASK) != VariantCast.kBoolArrayClass) {
            Assertion.Assert(iElts == iTotalElts);
        } else {
            Assertion.Assert(iElts == iTotalElts/iDimSizes[iNumDims -1]);
        }

        // Go through the array and serialize it all. Notice that this works like _CopyVTToFT, but
        // loops through arrays instead of copying as a block.
        Object [] Serialized = (Object[])pSerialized.getValue();
        Variant CurrentObject = new Variant();
        if (VariantCast.IsNumericVector(evt&VariantCast.kBASE_VALUE_MASK) || (evt&VariantCast.kBASE_VALUE_MASK) == VariantCast.kBoolArrayClass) {
            for (int i = 0; i < iElts; i++) {
                CurrentObject.setObject(Serialized[i]);
                DataRef pSrc = fd.FlattenVariantData(CurrentObject);
                pDst.SetNBytes(pSrc.GetNBytes(pSrc.GetSize()), pSrc.GetSize());
                pDst.IncrementIndex(pSrc.GetSize());
            }
        } else {										// array of string, array of variant

            DataRef pftsElt = fd.FDGetBaseFTS(fd.FTSGetArrayFD(pfts));
            short ftElt = fd.FTSGetFlexType(pftsElt);
            for (int i = 0; i < iTotalElts; i++) {
                CurrentObject.setObject(Serialized[i]);
                pDst =
                        _CopyVTToFT(pDst, pftsElt, pEnd,
                                CurrentObject, VariantCast.GetVariantType(CurrentObject), 1, bCmplx, false);
            }
            pDst.IndexRTM2();
        }
        return pDst;
    }

    private DataRef _CopyVT_HeArrayToFDArray(
            DataRef pDst,
            DataRef pEnd,
            Variant pSrc,
            boolean bCmplx)
            throws DSDataException {
        // Writes a heterogeneous array: a 32-bit count, then per element a 32-bit entry size, a
        // type built by _GenerateFTSFromVT and the padded data. The entry size counts from the
        // size field itself to the end of the data, so a 2-byte type with padded data D gives 4 +
        // 2 + D.
        Object [] HeArray = (Object []) VariantCast.GetValueAsObject(pSrc);
        int iCount = Array.getLength(HeArray);

        // Need a 4-byte element count here.
        pDst.SetInt32(iCount);
        pDst.IncrementIndex(4);
        DataRef pDstElt = pDst.NewRef(0);
        Variant VarValue = new Variant();
        for (int i = 0; i < iCount; i++) {
            // Mark the pointer to where we're going to put the length (in bytes) of this subpacket.
            DataRef pEltSize = pDstElt.NewRef(0);
            pDstElt.IncrementIndex(4);
            VarValue.setObject(HeArray[i]);
            DataRef pEltFTS = pDstElt.NewRef(0);
            pDstElt =
                    _GenerateFTSFromVT(pDstElt, pEnd.Difference(pDstElt), VarValue);
            pDstElt =
                    _CopyVTToFT(pDstElt, pEltFTS, pEnd, VarValue, VariantCast.GetVariantType(VarValue), 1,
                            bCmplx, true);
            // Adjust the size of this chunk.
            pEltSize.SetInt32(pDstElt.Difference(pEltSize));
        }
        return pDstElt;
    }

// pDest should be pointing at the beginning of the block to copy into.
// pEnd should be pointing at the end of the block.
    private DataRef _CopyVTToFT(
            DataRef pDest,
            DataRef pfts,
            DataRef pEnd,
            Variant pSource,
            int evt,
            int iCount,
            boolean bCmplx,
            boolean bRTM2) throws DSDataException {

        // Copies one Variant value into flex data at pDest, laid out for the type at pfts, and
        // returns the ref past it. Homogeneous arrays (only with iCount 1) and heterogeneous
        // arrays have their own writers; an exact type match is copied directly; anything else is
        // cast to the flex type's Variant type and tried again. With bRTM2 the end ref is padded.
        ObjectWrapper pbDirectMatch = new ObjectWrapper(new Boolean(false));
        short ft = fd.FTSGetFlexType(pfts);
        int vtBest = FTToEVT(ft, pbDirectMatch);
        DataRef pDst = pDest.NewRef(0);
        if ((evt & VariantCast.kDIMS_MASK) != 0 && iCount == 1) {
            pDst = _CopyVT_HoArrayToFDArray(pDst, pfts, pEnd, pSource, evt, bCmplx);
        } else if ((evt & VariantCast.kCLUSTER_TYPE_MASK) != 0) {
            Assertion.Assert((evt & VariantCast.kDIMS_MASK) == 0);
            pDst = _CopyVT_HeArrayToFDArray(pDst,pEnd,pSource,bCmplx);
        } else if (evt==vtBest) {
            DataRef pSrc = null;
            switch (ft) {
                case FLEXTYPE.kFD_Bool:
                    boolean bBoolval = ((Boolean)VariantCast.GetValueAsObject(pSource)).booleanValue();
                    pSrc = null;
                    // Bool is stored as one byte, -1 for true and 0 for false.
                    if (bBoolval) {
                        pSrc = new DataRef(new ObjectWrapper(new byte [] {-1}),0);
                    }
                    else {
                        pSrc = new DataRef(new ObjectWrapper (new byte [] {0}),0);
                    }
                    pDst = _CopyVT_SimpleToFDSimple(pDst, ft, pEnd, pSrc, iCount);
                    break;
                case FLEXTYPE.kFD_FileTime:
                    pSrc = fd.FlattenVariantData(pSource);
                    // The FileTime and Date writers move pDst itself past the 8 bytes they write.
                    _CopyVT_TimestampToFDFileTime(pSrc,pDst);
                    break;
                case FLEXTYPE.kFD_Date:
                    pSrc = fd.FlattenVariantData(pSource);
                    _CopyVT_DateToFDDate(pSrc,pDst);
                    break;
                case FLEXTYPE.kFD_FlexData:
                    // A CWFlex value is stored as a copy of its whole packet.
                    pSrc = ((CWFlex)VariantCast.GetValueAsObject(pSource)).m_pPacket.NewRef(0);
                    fd.FDCopyPacket(pDst,pSrc);
                    pDst.IncrementIndex(pSrc.GetSize());
                    break;
                case FLEXTYPE.kFD_UString:
                    pSrc = fd.FlattenVariantData(pSource);
                    pDst = _CopyVT_StringToFDUStr(pDst, pEnd, pSrc, iCount);
                    break;
                default:
                    // Types without an exact Variant counterpart must not arrive here, as the
                    // assertion on the direct-match flag checks.
                    Assertion.Assert(((Boolean)pbDirectMatch.getValue()).booleanValue());
                    pSrc = fd.FlattenVariantData(pSource);
                    pDst = _CopyVT_SimpleToFDSimple(pDst, ft, pEnd, pSrc, iCount);
                    break;
            }
        } else {
            // The cast target comes from the flex type, so the recursive call arrives with a
            // matching type.
            pSource = VariantCast.CastVariant(pSource, FTToEVT(ft,null));
            pDst =
                    _CopyVTToFT(pDst, pfts, pEnd, pSource, VariantCast.GetVariantType(pSource), iCount,
                            bCmplx, bRTM2);
        }

        if (bRTM2)
            pDst.IndexRTM2();
        return pDst;
    }
//
// A map of FlexType
//
    private int FTToVT (short ft, ObjectWrapper pbDirectMatch) {
        int vt = 1;
        boolean bDM = true;

        switch (ft) {
            case FLEXTYPE.kFD_I1:
                vt = 2;
                break;
            case FLEXTYPE.kFD_UI1:
                vt = 3;
                break;
            case FLEXTYPE.kFD_Bool:
                vt = 11;
                break;
            case FLEXTYPE.kFD_I2:
                vt = 3;
                break;
            case FLEXTYPE.kFD_UI2:
                vt = 4;
                break;
            case FLEXTYPE.kFD_I4:
                vt = 4;
                break;
            case FLEXTYPE.kFD_UI4:
                vt = 5;
                break;
            case FLEXTYPE.kFD_R4:
                vt = 6;
                break;
            case FLEXTYPE.kFD_Color:
                vt = 4;
                break;
            case FLEXTYPE.kFD_Error:
                vt = 4;
                break;
            case FLEXTYPE.kFD_Empty:
                vt = 1;
                break;
            case FLEXTYPE.kFD_Null:
                vt = 1;
                break;
            case FLEXTYPE.kFD_I8:
                vt = 5;
                break;
            case FLEXTYPE.kFD_UI8:
                vt = 10;
                break;
            case FLEXTYPE.kFD_R8:
                vt = 7;
                break;
            case FLEXTYPE.kFD_C4:
                vt = 6;
                bDM = false;
                break;
            case FLEXTYPE.kFD_Currency:
                vt = 5;
                break;
            case FLEXTYPE.kFD_FileTime:
                vt = 15;
                break;
            case FLEXTYPE.kFD_Date:
                vt = 14;
                break;
            case FLEXTYPE.kFD_R16:
                vt = 7;
                bDM = false;
                break;
            case FLEXTYPE.kFD_C8:
                vt = 7;
                bDM = false;
                break;
            case FLEXTYPE.kFD_GUID:
                vt = 18;
                break;
            case FLEXTYPE.kFD_Decimal:
                vt = 10;
                break;
            case FLEXTYPE.kFD_Array:
                vt = 17;
                break;
            case FLEXTYPE.kFD_Cluster:
                vt = 17;
                break;
            case FLEXTYPE.kFD_AString:
                vt = 16;
                break;
            case FLEXTYPE.kFD_BLOB:
                vt = 18;
                break;
            case FLEXTYPE.kFD_FlexData:
                vt = 17;
                break;
            case FLEXTYPE.kFD_UString:
                vt = 16;
                break;
        }
        if (pbDirectMatch !=null)
            pbDirectMatch.setValue(new Boolean(bDM));
        return vt;
    }

    /**
     * Maps a Variant class code to a flex type; the scalar and array codes of one kind share a
     * type, and 0 means no flex type, which _GetVTToFTSSize rejects and _GenerateFTSFromVT asserts
     * against.
     */
    private short EVTToFT (int vt) {
        short ft = 0;
        switch (vt) {
            case VariantCast.kByteClass: case VariantCast.kByteArrayClass:
                ft = FLEXTYPE.kFD_I1;
                break;
            case VariantCast.kShortClass: case VariantCast.kShortArrayClass:
                ft = FLEXTYPE.kFD_I2;
                break;
            case VariantCast.kIntegerClass: case VariantCast.kIntArrayClass:
                ft = FLEXTYPE.kFD_I4;
                break;
            case VariantCast.kLongClass: case VariantCast.kLongArrayClass:
                ft = FLEXTYPE.kFD_I8;
                break;
            case VariantCast.kFloatClass: case VariantCast.kFloatArrayClass:
                ft = FLEXTYPE.kFD_R4;
                break;
            case VariantCast.kDoubleClass: case VariantCast.kDoubleArrayClass:
                ft = FLEXTYPE.kFD_R8;
                break;
            case VariantCast.kBigDecimalClass:
                ft = FLEXTYPE.kFD_Decimal;
                break;
            case VariantCast.kBooleanClass: case VariantCast.kBoolArrayClass:
                ft = FLEXTYPE.kFD_Bool;
                break;
            case VariantCast.kInputStreamClass:
                ft = FLEXTYPE.kFD_BLOB;
                break;
            case VariantCast.kTimeClass:
                ft = FLEXTYPE.kFD_Date;
                break;
            case VariantCast.kTimestampClass:
                ft = FLEXTYPE.kFD_FileTime;
                break;
            case VariantCast.kStringClass: case VariantCast.kCharArrayClass:
                ft = FLEXTYPE.kFD_UString;
                break;
            // Variants, CWFlex objects, Object arrays and heterogeneous arrays are all stored as
            // nested packets.
            case VariantCast.kVariantClass:
                ft = FLEXTYPE.kFD_FlexData;
                break;
            case VariantCast.kCWFlexClass:
                ft = FLEXTYPE.kFD_FlexData;
                break;
            case VariantCast.kObjectArrayClass:
                ft = FLEXTYPE.kFD_FlexData;
                break;
            case VariantCast.kCLUSTER_TYPE_MASK: 
                ft = FLEXTYPE.kFD_FlexData;
                break;	// heterogeneous variant array
            default:
                ft = 0;
                break;
        }
        return ft;
    }

    /**
     * Maps a flex type to the Variant class code used to decode or cast it, or -1 when there is
     * none. Unsigned types map to the next wider signed class, kFD_UI2 to kIntegerClass for
     * example. pbDirectMatch is set false only for kFD_C4, kFD_R16 and kFD_C8.
     */
    private int FTToEVT(short ft, ObjectWrapper pbDirectMatch) {
        int vt = -1;			// unknown type
        boolean bDM = true;
        switch (ft) {
            case FLEXTYPE.kFD_I1:
                vt = VariantCast.kByteClass;
                break;
            case FLEXTYPE.kFD_UI1:
                vt = VariantCast.kShortClass;
                break;
            case FLEXTYPE.kFD_Bool:
                vt = VariantCast.kBooleanClass;
                break;
            case FLEXTYPE.kFD_I2:
                vt = VariantCast.kShortClass;
                break;
            case FLEXTYPE.kFD_UI2:
                vt = VariantCast.kIntegerClass;
                break;
            case FLEXTYPE.kFD_I4:
                vt = VariantCast.kIntegerClass;
                break;
            case FLEXTYPE.kFD_UI4:
                vt = VariantCast.kLongClass;
                break;
            case FLEXTYPE.kFD_R4:
                vt = VariantCast.kFloatClass;
                break;
            case FLEXTYPE.kFD_Color:
                vt = VariantCast.kIntegerClass;
                break;
            case FLEXTYPE.kFD_Error:
                vt = VariantCast.kIntegerClass;
                break;
            case FLEXTYPE.kFD_Empty:
                vt = -1;
                break;
            case FLEXTYPE.kFD_Null:
                vt = -1;
                break;
            case FLEXTYPE.kFD_I8:
                vt = VariantCast.kLongClass;
                break;
            case FLEXTYPE.kFD_UI8:
                vt = VariantCast.kBigDecimalClass;
                break;
            case FLEXTYPE.kFD_R8:
                vt = VariantCast.kDoubleClass;
                break;
            case FLEXTYPE.kFD_C4:
                vt = VariantCast.kFloatClass;
                bDM = false;
                break;
            case FLEXTYPE.kFD_Currency:
                vt = VariantCast.kLongClass;
                break;
            case FLEXTYPE.kFD_FileTime:
                vt = VariantCast.kTimestampClass;
                break;
            case FLEXTYPE.kFD_Date:
                vt = VariantCast.kTimeClass;
                break;
            case FLEXTYPE.kFD_R16:
                vt = VariantCast.kDoubleClass;
                bDM = false;
                break;
            case FLEXTYPE.kFD_C8:
                vt = VariantCast.kDoubleClass;
                bDM = false;
                break;
            case FLEXTYPE.kFD_GUID:
                vt = VariantCast.kByteArrayClass;
                break;
            case FLEXTYPE.kFD_Decimal:
                vt = VariantCast.kBigDecimalClass;
                break;
            case FLEXTYPE.kFD_Array:
                vt = VariantCast.kObjectArrayClass;
                break;
            case FLEXTYPE.kFD_Cluster:
                vt = VariantCast.kObjectArrayClass;
                break;
            case FLEXTYPE.kFD_AString:
                vt = VariantCast.kStringClass;
                break;
            case FLEXTYPE.kFD_BLOB:
                vt = VariantCast.kByteArrayClass;
                break;
            case FLEXTYPE.kFD_FlexData:
                vt = VariantCast.kCWFlexClass;
                break;
            case FLEXTYPE.kFD_UString:
                vt = VariantCast.kStringClass;
                break;
        }
        if (pbDirectMatch !=null)
            pbDirectMatch.setValue(new Boolean(bDM));

        return vt;
    }

    /**
     * Both accessors give package code the raw packet, which for a view lies inside the root's
     * array.
     */
    int GetPacketSize() {
        return fd.FDGetPacketSize(m_pPacket);
    }
    DataRef GetPacket() {
        return m_pPacket;
    }

    /**
     * Repairs refs after _InsertBlock changes the array at one split point: refs before the split
     * stay, refs at or after the end of the changed range move by the inserted or removed count,
     * and refs inside a removed range become null in their wrapper.
     */
    class CWPtrFixer
    {
        private DataRef m_pEndPre;
        private DataRef m_pStartPost;
        private int m_iPostDelta;

        CWPtrFixer( DataRef pSplit, int iInsertSize){
            m_iPostDelta = iInsertSize;
            m_pEndPre = pSplit.NewRef(0);
            // For an insert the moving range starts at the split itself, so a ref exactly at the
            // split moves past the new bytes; for a delete it starts after the removed bytes.
            if (iInsertSize > 0)
                m_pStartPost = m_pEndPre.NewRef(0);
            else
                m_pStartPost = m_pEndPre.NewRef(-iInsertSize);
        }

        /**
         * Deleting 6 bytes at offset 10: a ref at 8 stays, one at 12 becomes null, one at 16 moves
         * to 10. Shifts change the DataRef in place, but null is set only on the wrapper.
         */
        void FixPtr(ObjectWrapper pDataRef) {
            DataRef lp = (DataRef)pDataRef.getValue();
            if (lp.LessThan(m_pEndPre)) {
                return;		// pointers before the split need no fixing
            }
            if (lp.GreaterThan(m_pStartPost) || lp.Equals(m_pStartPost)) {
                lp.IncrementIndex(m_iPostDelta);
            } else {
                pDataRef.setValue(null);
            }
        }
    }

}
