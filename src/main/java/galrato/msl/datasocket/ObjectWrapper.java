package galrato.msl.datasocket;

//  This is a helper class used to transfer many things between
//  meyhods that must be acccessed by reference.

class ObjectWrapper {

    private Object m_InternalObject;
    private boolean m_bIsNull;

    ObjectWrapper(Object ToBeWrapped){
        m_InternalObject=ToBeWrapped;
        m_bIsNull=(m_InternalObject==null);
    }

    Object getValue (){
        if (m_bIsNull){
          return null;
        }else{
          return m_InternalObject;
        }
    }

    /**
     * Once a non-null object is held, later values must be instances of its class, or a
     * RuntimeException is thrown. Null only sets the flag and keeps the object, so the type check
     * still applies.
     */
    void setValue (Object ToBeWrapped) throws RuntimeException {
      if (m_InternalObject==null){
          m_InternalObject=ToBeWrapped;
          m_bIsNull=(m_InternalObject==null);
      }else{
        if(ToBeWrapped==null){
           m_bIsNull=true;
        }else if (m_InternalObject.getClass().isInstance(ToBeWrapped)){
            m_InternalObject=ToBeWrapped;
            m_bIsNull=false;
        }else{
            throw new RuntimeException();
        }
      }
    }
}
