package galrato.msl.datasocket;

//
// The Box class is a usuall Queue Data Structure.
// It is used for queuing up Messages wanting to be send
// to the object in the second thread.
//

class MailBox {
   /**
    * The queue is empty exactly when pLastMessage is null; pFirstMessage is then null as well.
    */
   private CWMessage pFirstMessage;
   private CWMessage pLastMessage;

    //  Description: Forces the calling thread to wait while there are no more mesages.
    //               One it continues, it removes the first message from the list and
    //               returns it.
    //  No Input/Output
    //  Returns     : CWMessage *pReturnVal - the first message in the queue
    //  Assumption  :This method is synchronized, called only from the SocketCon  thread

    synchronized CWMessage GetMessage(){

        // Waits in a loop, so a wakeup that finds the queue still empty goes back to waiting.
        while (pFirstMessage==null){
            try{
                wait();
            }catch(InterruptedException e){
                e.printStackTrace();
                Assertion.Assert(false);
            }
        }

        CWMessage returnVal= pFirstMessage;
        pFirstMessage= pFirstMessage.pNextMessage;
        // The tail is cleared along with the head, so that SendMessage sees an empty queue again.
        if (pFirstMessage==null){
            pLastMessage=null;
        }
        return returnVal;
    }

    //
    //  Description  : This method adds a message to the Mailbox.  It notifies
    //                 the GetMessage() thread.

    synchronized void SendMessage(CWMessage pNewMessage){

        if (pLastMessage==null){
            Assertion.Assert(pFirstMessage==null);
            pFirstMessage=pNewMessage;
            pLastMessage=pNewMessage;
        }else{
            pLastMessage.pNextMessage=pNewMessage;
            pLastMessage=pNewMessage;
        }
        // Only the SocketCon thread reads this box, so waking one waiter is enough.
        notify();
    }

    //
    // Description : This method is used only in the case where the dataSocket
    //               wants to disconnect. , and the GetMessage() thread is
    //               already blocked at a read.
    //               This method clears the list and makes this the only
    //               message thread in the list.
    //
    // Input : CWMessage to be sent
    // No Output
    // No return value
    // This method is synchronized because it is used in the SocketCon.java

    synchronized void SendPriorityMessage(CWMessage pNewMessage){
        // Replaces the whole queue, so any messages still waiting are dropped and this one is read
        // next.
        pLastMessage=pNewMessage;
        pFirstMessage=pNewMessage;
        notify();
    }


}  //CLASS MAILBOX
