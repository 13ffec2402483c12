package galrato.msl.datasocket;

import java.util.Hashtable;

//The class FSDS
class SocketConMgr //simulate the CWRDThreadMgr in CW
{
    //used to hold map of all the hosts with connections
    private Hashtable m_mapHosts=new Hashtable();

//*******************************************************************************
    // the ConnectTo method is passed a URL and config


     //  NOTE: A URL is used to make it easy to separate out the information
     // .      being passed in.
     //
//
// Description: This method tries to find a match for the specified item.
//              If there a appropriate socket found, then it is used.
//              Otherwise, a new one is created.

//  Assumption: This method is synchronized, called from the outside thread

    //  Input :
    // 1) URL
    // 2) the config  class is used to determine
    //   who must have their value updated
    //
    // Output:  return the item to the caller

    synchronized void ConnectToItem(CWURL pURL, CWDPSocketConf pConf,ObjectWrapper ppSocketConItem) {

        SocketCon pSocketCon=null;

        // strip a leading slash from the item path

        String strPath=new String(pURL.m_strPath);
        // Only one leading slash or backslash is removed, so "/a" and "a" name the same item.
        if (strPath.startsWith("/") || strPath.startsWith("\\"))
            strPath=strPath.substring(1);

        String strHost=new String(pURL.m_strHost);
        // Hosts are keyed in lower case so spellings that differ only in case share one
        // connection; DisconnectHost lower-cases the same way. The original spelling is still
        // passed to Start.
        strHost=strHost.toLowerCase();

        // search for the host to see if there are already any connections
        if (m_mapHosts.containsKey(strHost)){
            pSocketCon = (SocketCon)(m_mapHosts.get(strHost));
       }else{
            // create a new entry in host map table
            pSocketCon =new SocketCon();
            m_mapHosts.put(strHost,pSocketCon);


        }

       pSocketCon.ConnectToItem(strPath, pConf,  ppSocketConItem);

       int iSktState= pSocketCon.GetSocketState();

       // A connection that is already connecting, connected or logged on is reused as it is. Only
       // an idle or failed one is started again, which queues a fresh connect request.
       if ((iSktState==SocketCon.kSktState_ErrorConnecting) ||
            (iSktState==SocketCon.kSktState_Unconnected)){
            pSocketCon.Start(pURL.m_strHost );
       }
    }// ConnectTo


//*****************************************************************************
    //  DisconnectHost
  //  Description : This method removes the host from the map of hosts.
    //*****************************************************************************
    synchronized void DisconnectHost(String strHost) {
        // The host must have been registered by ConnectToItem.
        Assertion.Assert(m_mapHosts.containsKey(strHost.toLowerCase()));
        m_mapHosts.remove(strHost.toLowerCase());
    }
}
