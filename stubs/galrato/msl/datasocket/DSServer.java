/*
 * Stand-in for the DataSocket Server, a separate program that no registry serves. It listens on
 * loopback port 3015 and speaks the protocol as SocketCon and SocketConItem write and read it:
 * every packet is a flex cluster whose element 0 is a DSProtocol command code. It keeps the
 * last value written to each item and hands it to the readers of that item.
 * Start: java -cp target/classes galrato.msl.datasocket.DSServer
 */
package galrato.msl.datasocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class DSServer extends Thread {
    // item path (lower case) -> last value written
    private Hashtable m_mapValues = new Hashtable();
    Vector m_vConnections = new Vector();
    private ServerSocket m_pServerSocket;

    public DSServer() throws IOException {
        m_pServerSocket = new ServerSocket(DSProtocol.kFD_TCPIP_PORT, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public static void main(String[] args) throws Exception {
        DSServer pServer = new DSServer();
        System.out.println("DataSocket Server stand-in listening on " + pServer.m_pServerSocket.getLocalSocketAddress());
        pServer.join();
    }

    // Stops listening and closes every connection. The port is free once the accepting thread
    // has ended.
    public void Close() throws IOException, InterruptedException {
        m_pServerSocket.close();
        join();
        for (Object pCon : m_vConnections.toArray())
            ((Connection)pCon).m_pSocket.close();
    }

    public void run() {
        try {
            while (true)
                new Connection(m_pServerSocket.accept()).start();
        } catch (IOException e) {
            // closed
        }
    }

    // One client connection: reads its packets and answers them.
    class Connection extends Thread {
        Socket m_pSocket;
        CWSocketIStream m_pStream;
        // item path (lower case) -> access mode this connection asked for
        Hashtable m_mapModes = new Hashtable();

        Connection(Socket pSocket) {
            m_pSocket = pSocket;
            m_pStream = new CWSocketIStream(pSocket);
            m_vConnections.addElement(this);
            setDaemon(true);
        }

        public void run() {
            DataHopper pHopper = new DataHopper();
            CWHopperIStream pHopperStream = new CWHopperIStream(pHopper);
            DataRef pData = new DataRef(new ObjectWrapper(new byte[4096]), 0);
            ObjectWrapper piRead = new ObjectWrapper(new Integer(0));
            try {
                while (true) {
                    m_pStream.Read(pData, 4096, piRead);
                    int iRead = ((Integer)piRead.getValue()).intValue();
                    if (iRead <= 0)
                        break;
                    pHopper.Write(pData, iRead);
                    while (pHopper.HasFullFlexPacket()) {
                        CWFlex fdCmd = new CWFlex();
                        fdCmd.Read(pHopperStream);
                        if (!Process(fdCmd))
                            return;
                    }
                }
            } catch (Exception e) {
                // connection lost or bad packet
            } finally {
                m_vConnections.removeElement(this);
                try {
                    m_pSocket.close();
                } catch (IOException e) {}
            }
        }

        // Answers one packet; returns false on Disconnect.
        boolean Process(CWFlex pfd) throws DSException {
            int iCmd = pfd.Elt(0).GetVI32();
            String strPath = iCmd > DSProtocol.kCWDS_Disconnect ? pfd.Elt(1).GetVString() : null;
            String strKey = strPath == null ? null : strPath.toLowerCase();
            switch (iCmd) {
                case DSProtocol.kCWDS_Logon:
                    Send(new Object[]{new CWFlex(DSProtocol.kCWDS_LogonDone)});
                    break;
                case DSProtocol.kCWDS_Disconnect:
                    return false;
                case DSProtocol.kCWDS_ConnectToItem: {
                    int iMode = pfd.Elt(2).GetVI32();
                    m_mapModes.put(strKey, new Integer(iMode));
                    CWFlex pValue = (CWFlex)m_mapValues.get(strKey);
                    if ((iMode & DSAccessModes.cwdsRead) != 0 && pValue != null)
                        SendValue(strPath, pValue);
                    break;
                }
                case DSProtocol.kCWDS_DisconnectItem:
                    m_mapModes.remove(strKey);
                    break;
                case DSProtocol.kCWDS_SetValue: {
                    CWFlex pValue = new CWFlex(pfd.Elt(2));
                    m_mapValues.put(strKey, pValue);
                    // auto-update readers on the other connections get it at once
                    for (Object pObj : m_vConnections.toArray()) {
                        Connection pCon = (Connection)pObj;
                        Integer iMode = (Integer)pCon.m_mapModes.get(strKey);
                        if (pCon != this && iMode != null && (iMode.intValue() & DSAccessModes.cwdsReadAutoUpdate) == DSAccessModes.cwdsReadAutoUpdate)
                            pCon.SendValue(strPath, pValue);
                    }
                    break;
                }
                case DSProtocol.kCWDS_GetValue: {
                    CWFlex pValue = (CWFlex)m_mapValues.get(strKey);
                    if (pValue != null)
                        SendValue(strPath, pValue);
                    else
                        Send(new Object[]{new CWFlex(DSProtocol.kCWDS_ValueNotAvailable), new CWFlex(strPath)});
                    break;
                }
                default:
                    // SetVersion and others need no answer
                    break;
            }
            return true;
        }

        void SendValue(String strPath, CWFlex pValue) throws DSException {
            Send(new Object[]{new CWFlex(DSProtocol.kCWDS_SetValue), new CWFlex(strPath), pValue});
        }

        // Writes one cluster packet; writers from other connections are kept apart.
        synchronized void Send(Object[] Elts) throws DSException {
            CWFlex fdPacket = new CWFlex();
            fdPacket.InitCluster(Elts);
            try {
                fdPacket.Write(m_pStream);
                m_pStream.Flush();
            } catch (IOException e) {
                // the client has gone; its reader ends the connection
            }
        }
    }
}
