package galrato.msl.datasocket;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One thread per server host. Other threads add and remove items and queue commands in the
 * mailbox. This thread connects, reads the server's packets and dispatches them. Items are keyed
 * by their lower-case path.
 */
class SocketCon extends Thread{
    final static boolean m_bDebug=false;
    //Enumeration for the states of the socket

    final static int kSktState_Closing = 0;         // in the middle of closing
    final static int kSktState_Unconnected = 1;     // intially unconnected
    final static int kSktState_Connecting = 2;      // connecting in progress
    /**
     * WriteData treats Connected and LoggedOn as able to send.
     */
    final static int kSktState_Connected = 3;       // connected
    final static int kSktState_LoggedOn = 4;    // logged on
    final static int kSktState_ErrorConnecting = 5; // error connecting
    //
    //Enumeration for the messages to the Manager thread
    //
    final static int kEstablishConnection = 0;  // initiate the connection process
    final static int kDisconnect = 1;   // disconnect and go into the
                                        // unconnected state


    final static SocketConMgr  gSocketConMgr= DataSocket.gSocketConMgr;

    final static int kReceiveBufferSize = 4096;

    private Hashtable m_mapItems=new Hashtable();
    // if this table is empty then it is time to exit

    private DataHopper m_pDataHopper=new DataHopper();
    // dynamic buffer, used to buffer up incoming data

    private CWFlex m_pFlexIn;

    /**
     * This is the protocol state. It is kept apart from m_iState, which is the status code pushed
     * to the items.
     */
    private int m_iSktState;
    // state of the FSDS protocol when talking to DSS

    private boolean m_bProcessingCommand;
    // flag to mark whether we are processing a command from the server.
    // This is important to determine if the connection should be deleted.

    private boolean m_bDisconnectReceived;
    // Set to true when a disconnect command is recieved

    private MailBox m_pCommands;
    // command thread will block when somebody tries to read from
    // the socket: we cnn't interrupt the thread that is blocked
    // reading from the socket so instead we put commands in the
    // command buffer that can be handled later when the thread
    // returns from its read operation
    private String m_strLastMessage;
    // these are the last state message and call back error code
    private String m_strHost;
    // we try to keep from starting up two threads that try to connect
    // to the same host at the same time
    private boolean m_bReadBlocked;
    // set only in the commmand thread
    // used to signal that it is ok to block on a read operation
    // this only happens when the socket is unconnected to the remote
    // server and there is nothing for this thread to do but wait

    private Socket m_pSocket;
    // pointer to the Java Socket object in the middle of reading a command

    private int   m_iState;
    private Exception   m_eLastError;
    // the state is a combination of the last state message and the
    // last errror code reported from the connection thread
    // we cache this state so we can add new Items with out having
    // to create a new message
    private CWSocketIStream  m_pSocketStream;
    // pointer to the CW socket stream object used send and receive data

    private CWHopperIStream  m_pHopperStream=new CWHopperIStream(m_pDataHopper);

    /**
     * Makes sure the manager is told only once that this host is gone.
     */
    private boolean m_bConManagerNotified;

    SocketCon(){

        super();

        m_pFlexIn=new CWFlex(0);
        m_iSktState=kSktState_Unconnected;
        m_bProcessingCommand=false;
        m_bDisconnectReceived=false;
        m_bReadBlocked=false;
        m_pCommands=new MailBox();
        m_strLastMessage="";
        m_iState=DSStatus.cwdsConnectionActive;
        m_strHost=null;
        m_eLastError=null ;
        m_bConManagerNotified=false;

        // The thread is started only after every field is set, because run() reads the mailbox at
        // once.
        start();
    }


    public void run() {
        //
        // Loop, waiting for a message from the main thread
        //
        while (!m_bDisconnectReceived){
            CWMessage NewMessage=m_pCommands.GetMessage();
            if (NewMessage.equals(kEstablishConnection)){
                // while waiting to receive a message the socket might have
                // been disconnected
                // by the main application thread (DataSocket Java Object)
                ConnectToServer();
                // ConnectToServer can fail, and OnConnect can tear the socket down when no items
                // remain, so the state is checked again before reading.
                if (m_iSktState==kSktState_Connected){
                    ReceiveServerData() ;
                }
            }else if (NewMessage.equals(kDisconnect)){
                // Ends this loop and the receive loop; closing the socket releases a blocked read.
                m_bDisconnectReceived=true;
                try {
                    if (m_pSocket!=null)
                        m_pSocket.close();
                }catch (IOException e){
                    //if connection has already gone down
                    //we may get IO exception
                }
            }else
            {
                // should never get unknown messages
                Assertion.Assert(false);
            }
        }
        // A disconnect can end the loops before its message is read; the socket is closed here.
        try {
            if (m_pSocket!=null)
                m_pSocket.close();
        }catch (IOException e){}
    }


    /***************************************************************
    * ConnectToItem()
    * Description : This is the item.initialize method used to setup an item
    *               for data socket communication.
    *
    * Input : strItemPath : the name of the item to be hooked up.  This MAY
    *                       be the empty string, "".  This can be checked using
    *                       .equals() method of the String class
    *         CWDPSocketConf : pSocketConf, socket descriptor
    *
    * Output: ppSocketConItem : the is the address of a pointer to the item to
    *                           be returned to DSSocket.java
    *
    * Assumption: This method is synchronized, called from outside thread.
    ****************************************************************/


    synchronized void ConnectToItem(String strItemPath,CWDPSocketConf pConf,ObjectWrapper ppSocketConItem){

        SocketConItem pPCI=null;

        // Paths that differ only in case share one item; the item keeps the original spelling for
        // what it sends.
        String strLCItemPath=strItemPath.toLowerCase();

        if (!m_mapItems.containsKey(strLCItemPath)){

            //create a new ConItem, init it and then added it to the hash table.

            pPCI=new SocketConItem();
            pPCI.Init(strItemPath,this);
            m_mapItems.put(strLCItemPath,pPCI);


        }else{
            //get the item from the Hashtable
            pPCI=(SocketConItem)(m_mapItems.get(strLCItemPath));
        }

        // The conf is added to the item before the cached status is pushed, so the new conf gets
        // the current state without waiting for the next change.
        pPCI.ConnectToItem(pConf);
        ppSocketConItem.setValue(pPCI);

        pPCI.SetState(m_iState, m_eLastError,  m_strLastMessage);
    }



     /***************************************************************
     * DisconnectItem()
     * Description : This method deletes this item from the connection hashtable
     *             : and sends the disconnect command to the server.
     *
     * Input : strItemPath : the name of the item to be removed.
     *   no Return Value
     *   no Output
     *
     *   Assumption: This method is synchronized, called on outside thread.
     *
      *****************************************************************/

    synchronized void DisconnectItem(String strItemPath){

        String strLCItemPath=strItemPath.toLowerCase();

        // If the table is now empty the socket is deleted, unless a command is being processed; in
        // that case ReceiveServerData deletes it after its command loop.
        m_mapItems.remove(strLCItemPath);

        // The server is told to drop the item only while logged on. Write errors are ignored.
        if (m_iSktState==kSktState_LoggedOn){

            //send disconnect command
            //create command flex and pass it to the server
            CWFlex fdCmd=new CWFlex(DSProtocol.kCWDS_DisconnectItem);

            //create Item Name too
            CWFlex fdItem=new CWFlex(strLCItemPath);

            //create actual data packet
            CWFlex fdPacket=new CWFlex(0);

            try {
                //initialize the cluster
                fdPacket.InitCluster(new Object[]{fdCmd, fdItem});
                //all flexes members created, now write it off.
                WriteData(fdPacket);
            }catch (DSException e) {}


        }
        //when all items have been removed call it time to delete
        //unless we're in the middle of processing a command

        if (m_mapItems.isEmpty() && !m_bProcessingCommand)
            DeleteSocket();

    }

    /*****************************************************************
     * DeleteSocket()
     * Description: This method is called when in this item is about to be
     * .           deleted and it is the last ConItem in our hashTable.
     *
     * Assumptions: The ConItem is the last pair in SocketCon.
     * .            mapItems table
     *             This method is synchronized, called in outside thread.
     *****************************************************************/

    synchronized void DeleteSocket(){
        // Callers must empty the item table first.
        Assertion.Assert(m_mapItems.isEmpty());
        // DeleteSocket is reached from DisconnectItem, OnConnect and the receive loop; this flag
        // keeps the manager notification to one.
        if (!m_bConManagerNotified){
            gSocketConMgr.DisconnectHost(m_strHost);
            m_bConManagerNotified=true;
        }

        DisconnectSocket();
    }


    /****************************************************************
     * DisconnectSocket()
     * Description: This method closes the Connection to the server.
     *
     * Assumption: This method is synchronized, called on outside thread.
     *
     ****************************************************************/

    synchronized void DisconnectSocket(){

        // Set first, so run() and the receive loop stop at their next check.
        m_bDisconnectReceived=true;

        switch(m_iSktState){
            case kSktState_Unconnected:
            case kSktState_ErrorConnecting:

            //if we already have a pointer to a Socket object try closing
            // the streams and the sockets
                if (m_pSocket!=null){
                    try{
                        //connection may already be down, so we may get
                        // an IO exception.
                        m_pSocket.close();
                    }catch(IOException e){}
                    m_pSocket=null;
                }
                // wakes the thread waiting for mail, so that it ends
                m_pCommands.SendPriorityMessage(new CWMessage(kDisconnect));
            break;


            case kSktState_Connecting:
            case kSktState_Connected:
                // A thread blocked in a read cannot take mail, so closing the socket is the only
                // way to wake it; the read then fails and its loop ends. Otherwise a priority
                // message replaces any pending connect request.
                if (m_bReadBlocked){
                    //throw a socket close message at the Mail Box
                    try {
                        m_pSocket.close();
                    }catch(IOException e){
                        m_pSocket=null;
                    }

                }else{
                    //cause the socket thread to exit
                    //and call this function
                    m_pCommands.SendPriorityMessage(new CWMessage(kDisconnect));
                }
                // The status is reported as unconnected at once, before the SocketCon thread has
                // stopped.
                SetSocketState(kSktState_Unconnected,null,true);
            break;

            case kSktState_LoggedOn:
                // Get rid of the streams and socket
                // first close the StreamRef pMPStream by sending it the disconnet command
                CWFlex   fdCmd=new CWFlex(DSProtocol.kCWDS_Disconnect);
                CWFlex   fdPacket=new CWFlex(0);

                try{
                    // Send Command To Server
                    // the following call actually initializes the flex with a
                    //cluster containing *pfdCmd as its only element.
                    fdPacket.InitCluster(new Object[]{fdCmd});

                    WriteData(fdPacket);
                }catch (DSException e){}

                // Drops to Connected without a status update and calls itself once, so the
                // Connected branch closes the socket. The recursion ends because the state is no
                // longer LoggedOn.
                SetSocketState(kSktState_Connected,null,false);
                DisconnectSocket();
            break;
            default:
                Assertion.Assert(false);
        }

    }

    /***************************************************************
     * Start()
     * Description : This method sets the server name, connection satate,
     *           and message to the remote socket thread (This object)
     * Assumptions: This method is synchronized, called from outside thread.
     ****************************************************************/

    synchronized void Start(String strHost){
        // The status is set on the calling thread; the connection itself is made on this object's
        // thread when it reads the queued request.
        m_strHost=new String(strHost);
        SetSocketState(kSktState_Connecting,null,true);
        m_pCommands.SendMessage(new CWMessage(kEstablishConnection));
    }


/*****************************************************************************
     * ConnectToServer()
     * Description: This method instantiates a new Java Socket (VC Socket),
     *          Socket Streams.
     * NO Inputs, no return type
     * Assumption: This method is called from the SocketCon thread(run)
     *             in response to a kEstablishConnection message from
     *             one of the ConItems
     *****************************************************************************/

    void ConnectToServer(){
        Assertion.Assert(m_strHost!=null);

        //create a new socket with a port which is fixed at DataSocket Servers
        //port
        try{
            // The port is fixed at 3015. Both kinds of failure below leave m_pSocket null and
            // report ErrorConnecting together with the exception.
            m_pSocket=new Socket(m_strHost, DSProtocol.kFD_TCPIP_PORT);
            //create stream reference to the pStream to the socket
            m_pSocketStream=new CWSocketIStream(m_pSocket);

            SetSocketState(kSktState_Connected, null,true );
            OnConnect();

       }catch (UnknownHostException e){
           //host name was not valid
           m_pSocket=null;
           SetSocketState(kSktState_ErrorConnecting,e,true);

       }catch (IOException e){
            //i/o error creating or connecting the socket
            m_pSocket=null;
            SetSocketState(kSktState_ErrorConnecting,e,true);
       }
    }

    /*************************************************************************
    * OnConnect()
    * Description : This method is in charge of sending the server messages
    *               over the network.
    *
    * Assumption : this function is called whenever a successful connection
    *               has been established to a host
    ***************************************************************************/


    void OnConnect(){

        // only send protocol and connction request if there is something left
        // to success
        if (!m_mapItems.isEmpty()){

            // Two packets go out: command 1 with version flex 1, then command 2 with the same
            // version flex.
            CWFlex fdCmd=new CWFlex(DSProtocol.kCWDS_SetVersion);
            CWFlex fdVers=new CWFlex(1);
            CWFlex fdPacket=new CWFlex(0);

            try {
                fdPacket.InitCluster(new Object[]{fdCmd, fdVers});
            }catch(DSException e)
            {// we're generated everything internally, can't be anything wrong//with it!
                Assertion.Assert(false);
            }
            WriteData(fdPacket);

            fdPacket=new CWFlex(0);
            // fdCmd is reinitialized only after the first packet has been written.
            fdCmd.Init(DSProtocol.kCWDS_Logon);
            try {
                fdPacket.InitCluster(new Object[]{fdCmd, fdVers});
            }catch(DSException e)
            {// we're generated everything internally, can't be anything wrong//with it!
                Assertion.Assert(false);
            }
            WriteData(fdPacket);
        }else{
            //we had connected, but the user didnt go ahead with
            //the original read/write request.
            if (m_iSktState==kSktState_Connected)
            {
                // Being connected with no items left means no one still wants this host, so the
                // socket is dropped.
                DeleteSocket();
            }
        }
    }


    /**************************************************************************
     *  ReceiveServerData()
     *  Description : This loop waits for a message from the server.
     *  Assumption : This method is called from the SocketCon thread in response to
     *               a kEstablishConnection message
     *
     *  We send the message to the ProcessCommand() method which parses the command,
     *  then determines the appropriate response.
     ****************************************************************************/



     void ReceiveServerData(){

        int  iRead=0;

        // One 4096-byte buffer is reused for every read; its bytes are moved to the hopper before
        // the next read.
        DataRef pData=new DataRef(new ObjectWrapper(new byte[kReceiveBufferSize]),0);
        //
        // Read from the Server until any error happens:
        //

        while(!m_bDisconnectReceived){
            // The flag is tested and m_bReadBlocked is set under the same lock DisconnectSocket
            // holds. So either this loop sees the disconnect and returns, or DisconnectSocket sees
            // the blocked read and closes the socket.
            synchronized(this){
                if (m_bDisconnectReceived)
                    return;

            // block on a read operation if there is nothing else to do
                m_bReadBlocked=true;
            }

            try{
                // The byte count comes back through the wrapper.
                ObjectWrapper piRead=new ObjectWrapper(new Integer(0));
                m_pSocketStream.Read(pData, kReceiveBufferSize, piRead);
                iRead=((Integer)(piRead.getValue())).intValue();
                // -1: the server closed the connection, a failed read too
                if (iRead<0)
                    throw new java.io.EOFException();

            }catch(IOException e){
                // Any failed read ends the loop with the status set to unconnected, including one
                // caused by DisconnectSocket closing the socket.
                SetSocketState(kSktState_Unconnected,e,true );
                break;
            }
            // we are no longer blocked on a read
            m_bReadBlocked=false;


            // Bytes are buffered first. Only complete flex packets are taken out below, so a
            // packet split across reads waits for the rest.
            m_pDataHopper.Write(pData,iRead);
             // process the commands
             // we only get into the void ProcessCommand(CWFlex *pfd) function
             // if there are runs left in the hash table.

            while (!m_mapItems.isEmpty() &&  m_pDataHopper.HasFullFlexPacket()){
                //
                    // note that we ignore errors from the flex member fucntion
                    // because there is no indication to return to whoever sent us
                    // the bad flex and with TCP we know that the data is not
                    // corrupted in the first place

                CWFlex fdCmd=new CWFlex(0);
                try {
                    fdCmd.Read(m_pHopperStream);
                }catch(IOException e){
                //because we isn't doing anything with a Hopper
                //there are no transfers that need to finish later
                    Assertion.Assert(false);
                }
                // While this is set, DisconnectItem does not delete the socket; the check after
                // this loop does it instead.
                m_bProcessingCommand=true;
                //
                ProcessCommand(fdCmd);
                m_bProcessingCommand=false;
            }

            //the table would become empty in ProcessCommand
            //lets take care of it.
            if (m_mapItems.isEmpty())
                DeleteSocket();

        }

    } // SocketCon::ReceiveServerData


/***************************************************************************
* ProcessCommand()
* Description: This method takes the incoming CWFlex object, and parses it.
* .            It determines which command was recieved and sends it to the
* .            appropriate method for further processing.
*
* This method is called from the message receiving loop in the SocketCon thread
******************************************************************************/
    void ProcessCommand(CWFlex pfd){

        int iCmd=0;

        try{
           // Element 0 of every server packet is the command code.
           iCmd=pfd.Elt(0).GetVI32();
        }catch (DSException e){
           Assertion.Assert(false);
        }

        switch(iCmd){
            case DSProtocol.kCWDS_Disconnect:
                // the server closed the connection
                SetSocketState(kSktState_Unconnected, null, true);
            break;

            // Command 6 carries the item path in element 1 and the value in element 2.
            case DSProtocol.kCWDS_SetValue:
                try{
                // this is used to send values from the server
                ServerSetValue(pfd.Elt(1).GetVString(), pfd.Elt(2));
                break;
                }catch(DSDataException e){
                    Assertion.Assert(false);
                    break;
                }
            case DSProtocol.kCWDS_LogonDone:
            // the server has logged us on
                LoggedOn();
            break;

            // Codes 50 to 56 carry the item path in element 1. ServerReportError sends code 54 to
            // every item.
            case DSProtocol.kCWDS_CantCreateItem:
            case DSProtocol.kCWDS_CantWriteItem:
            case DSProtocol.kCWDS_CantReadItem:
            case DSProtocol.kCWDS_IllegalItemName:
            case DSProtocol.kCWDS_NoMoreConnectionsAllowed:
            case DSProtocol.kCWDS_NoMoreItemsAllowed:
            case DSProtocol.kCWDS_TooManyItemWriters:
                try {
                    // iErr=command
                    ServerReportError(iCmd, pfd.Elt(1).GetVString());
                break;
                }catch(DSDataException e) {
                  Assertion.Assert(false);
                  break;
                }

            // Unknown codes are dropped with no effect.
            default:
                // other commands are ignored
            break;
        }

    }

 /***************************************************************************
     * WriteData()check
     * Description: This method take the flex and writes the flex out to
     * .            the network stream.
     *
     * Input: CWFlex pFlex =>the flex to be sent
     */

    void WriteData(CWFlex pfd){
        Assertion.Assert(pfd!=null);

        // Does nothing unless Connected or LoggedOn, so packets built before the connection exists
        // are discarded.
        if (m_iSktState==kSktState_Connected || m_iSktState==kSktState_LoggedOn) {

            Assertion.Assert(m_pSocket!=null);

            // Locking the stream stops packets written from different threads from interleaving.
            synchronized (m_pSocketStream){
                try{
                    pfd.Write(m_pSocketStream);
                    m_pSocketStream.Flush();
                }catch (IOException e){
                    // A write failure marks the connection unconnected and is not reported to the
                    // caller.
                    SetSocketState(kSktState_Unconnected,e,true);
                }
            }
        }
    } // SocketCon::WriteData

    /***************************************************************************
    * LoggedOn()
    * Description: This method checks the state of the Socket Thread and then
    * .            calls ItemsLoggedOn() for each Item (ConItem)
    */


    synchronized void LoggedOn(){
        //change state to Logged on and send message
        SetSocketState(kSktState_LoggedOn,null,false);
        // The state is LoggedOn before the items are told, so their IsLoggedOn checks pass while
        // they send requests and cached values. No status is sent, since LoggedOn would report the
        // same status as Connected.
        Enumeration pConItems;
        pConItems=m_mapItems.elements();

        SocketConItem pConItem;
        while(pConItems.hasMoreElements())
        {
           pConItem=(SocketConItem)(pConItems.nextElement());
           pConItem.LoggedOn();
        }
    }


    //  SocketCon::GetSocketState
    //  Description: This method returns the state of the thread that
    //               handling the connection
    //  Assumption: This method is synchronized, called from outsidethread.

    synchronized int GetSocketState() {
        return m_iSktState;
    }

/*******************************************************************************
 * SetState()
 * Description: This method sets the state of the Dynamic DataSocket.
 *       (the outer shell: The DataSocket), not the underlying
 *      'protocol engine'.
 *
  Assumption: This method is synchronized, called on outside thread
 **********************************************************************************/

    synchronized void SetState(int iNewState,Exception eError, String str){
        // Cached so that ConnectToItem can give a new item the current status.
        m_iState=iNewState;
        m_strLastMessage=str;
        m_eLastError=eError;

        Enumeration pConItems =m_mapItems.elements();
        while (pConItems.hasMoreElements()){
            SocketConItem pConItem=(SocketConItem)pConItems.nextElement();
            pConItem.SetState(iNewState, eError , str);
        }
    }





/*****************************************************************
     *  SetSocketState()
     *  Description : This method calls SetState() to set ItemState for all
     *                   the items (ConItems). When it disconnects
     *
     *  Assumes: This method is synchronized, called on outside thread.
     **********************************************************************/

    synchronized void SetSocketState(int iNewSktState,Exception eError , boolean bSetStatus){

        m_iSktState =iNewSktState;

        if (bSetStatus){
            // Unconnected and ErrorConnecting report code 4 with the error. Connecting, Connected
            // and LoggedOn report code 2. Closing has no case and reports nothing.
            switch(m_iSktState ){
                case kSktState_Unconnected:
                    SetState(DSStatus.cwdsConnectionError , eError,CWDSStateMsg.kCWDS_StateMsg_ErrDSSShutDown );
                break;

                case kSktState_Connecting:
                    SetState (DSStatus.cwdsConnectionActive , null,
                    CWDSStateMsg.kCWDS_StateMsg_ConnectingToDSS );
                break;

                case kSktState_Connected:
                    SetState (DSStatus.cwdsConnectionActive , null,
                    CWDSStateMsg.kCWDS_StateMsg_ConnectedToDSS );
                break;

                case kSktState_LoggedOn:
                    SetState(DSStatus.cwdsConnectionActive , null,
                    CWDSStateMsg.kCWDS_StateMsg_ConnectedToDSS );
                break;

                case kSktState_ErrorConnecting:
                    SetState (DSStatus.cwdsConnectionError ,eError,
                    CWDSStateMsg.kCWDS_StateMsg_ErrDSSConnectionCreate );
                    break;
            }
        }
    } // SocketCon::SetSocketState




/*****************************************************************************
*  ServerSetValue()
*  Description : This method is called when the DataSocket Server sends
*                a new value for an item.
*
* If we have the Item in our map table, we call the ServerSetValue()
* method of the ConItem class that this method just found in the hashtable.
* Otherwise the value is ignored.
* *****************************************************************************/


    void ServerSetValue(String strItem, CWFlex fdValue){
        // Lower-cased to match the table keys; values for unknown items are ignored.
        String strLCItem = strItem.toLowerCase();

        //get the ConItem from the Hashtable.
        SocketConItem pItem =(SocketConItem)(m_mapItems.get(strLCItem));

        if (pItem!=null){
            //if the previous call returned null then we can just forget about it
            pItem.ServerSetValue(fdValue);
        }

    } // SocketCon::ServerSetValue()


    /*****************************************************************************
    *ServerReportError()
    *Description : This method passes an error reported by the DataSocket
    *.            Server on to the items it concerns.
    *****************************************************************************/



    void ServerReportError(int iErr, String strItem){

        // Error 54 goes to every item and strItem is not used. Other errors go only to the named
        // item, if it is present.
        SocketConItem pItem=null;
        // this error is sent to all open Items
        if (iErr==DSProtocol.kCWDS_NoMoreConnectionsAllowed){

            Enumeration ConItems = m_mapItems.elements();
             while( ConItems.hasMoreElements()){
                 pItem= (SocketConItem)(ConItems.nextElement());
                 pItem.ServerReportError(iErr);
            }
        } else {
         // otherwise send the error to the item that caused it
            //get the ConItem from the Hashtable.

            pItem = (SocketConItem)(m_mapItems.get(strItem.toLowerCase()));
            if (pItem!=null)
            {
            //if the previous call returned null then it is not our problem
            pItem.ServerReportError(iErr);
            }
        }
    } // SocketCon.ServerReportError








}  //Class SocketCon
