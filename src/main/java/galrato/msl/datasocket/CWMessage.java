package galrato.msl.datasocket;

/**
 * The message class that is used in the DataSocket mailbox.
 */
class CWMessage {

    /**
     * Constructs an instance with the supplied constant value.
     *
     * @param   iValue  The constant value that this message represents.
     */
    CWMessage(int iValue) { m_iValue = iValue; }


    /**
     * Compares the supplied constant to the constant that this class represents.
     *
     * @param   iCompareWith  The constant to compare
     *
     * @return  true if the constants are the same, false if they are not the same.
     */
    boolean equals(int iCompareWith) {  return m_iValue == iCompareWith; }

    /**
     * Link field for the MailBox chain; this class never reads or sets it.
     */
    CWMessage pNextMessage;      // Linkage. For mailbox use

    /**
     * Types handled in CWDataSocketConf.run: 0 connect, 1 cancel, 2 data available.
     */
    private int m_iValue;         // A value that gives the type of the message

}
