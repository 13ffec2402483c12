/*
 * Describes DataSocket to bean tools: eight properties mapped to its getter and setter names, four
 * public actions, two listener event sets and color icons. Each descriptor array is built fresh on
 * every call. A reflection failure prints its stack trace and returns null for that whole
 * category.
 */
package galrato.msl.datasocket;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DataSocketBeanInfo extends SimpleBeanInfo {
    //    This class is used to supply BeanInfo for the DataSocket java bean, so that
    //    GUI builders can show its properties, methods, events and icons.

    Class beanClass = DataSocket.class;
    String iconColor16x16Filename = "CWDataSocket.gif";
    String iconColor32x32Filename = "CWDataSocket32.gif";
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each descriptor finds the named methods on DataSocket by reflection; a null setter
            // makes the property read-only, so data, dataUpdated, lastError, status and
            // statusUpdated cannot be set from a tool.
            PropertyDescriptor _accessMode = new PropertyDescriptor( "accessMode", beanClass, "getAccessMode", "setAccessMode" );
            PropertyDescriptor _autoConnect = new PropertyDescriptor( "autoConnect", beanClass, "isAutoConnect", "setAutoConnect" );
            PropertyDescriptor _data = new PropertyDescriptor( "data", beanClass, "getData", null);
            PropertyDescriptor _dataUpdated = new PropertyDescriptor( "dataUpdated", beanClass, "isDataUpdated", null);
            PropertyDescriptor _lastError = new PropertyDescriptor( "lastError", beanClass, "getLastError", null);
            // A tool that reads status goes through getStatus, which also clears the statusUpdated
            // flag.
            PropertyDescriptor _status = new PropertyDescriptor( "status", beanClass, "getStatus", null);
            PropertyDescriptor _statusUpdated = new PropertyDescriptor( "statusUpdated", beanClass, "isStatusUpdated", null);
            PropertyDescriptor _URL = new PropertyDescriptor( "URL", beanClass, "getURL", "setURL");

            // Here we set the display name and a short description. This causes some text to show up
            // in the buildtime enviornment when a developer mouses over the DataSocket
            _URL.setDisplayName("URL");
            _URL.setShortDescription("URL");

            PropertyDescriptor[] pds = new PropertyDescriptor[] {
                _accessMode,
                _autoConnect,
                _data,
                _dataUpdated,
                _lastError,
                _status,
                _statusUpdated,
                _URL};

            return pds;
        }
        catch(IntrospectionException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public MethodDescriptor[] getMethodDescriptors() {
        try{


            // Must match connectTo(String, int) exactly, or getMethod throws
            // NoSuchMethodException.
            Class[] _ConnectToParameterTypes = { String.class, int.class } ;
            // getMethod treats a null parameter array as no parameters, so these calls find the
            // no-argument methods.
            MethodDescriptor _connect = new MethodDescriptor(beanClass.getMethod("connect", null ));
            MethodDescriptor _connectTo = new MethodDescriptor(beanClass.getMethod("connectTo", _ConnectToParameterTypes ) );
            MethodDescriptor _update = new MethodDescriptor(beanClass.getMethod("update", null ) );
            MethodDescriptor _disconnect = new MethodDescriptor(beanClass.getMethod("disconnect", null ) );

            MethodDescriptor[] mds = {_connect, _connectTo, _update, _disconnect};
            return mds;
        }catch( NoSuchMethodException ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    public EventSetDescriptor[] getEventSetDescriptors() {

        try{
            // This constructor derives addDSOnDataUpdatedListener and
            // removeDSOnDataUpdatedListener from the event set name, and looks up DSOnDataUpdated
            // on the listener interface; renaming any of these breaks the lookup.
            EventSetDescriptor  _DSOnDataUpdated = new EventSetDescriptor( beanClass,
                                     "DSOnDataUpdated",
                                     DSOnDataUpdatedListener.class,
                                     "DSOnDataUpdated" );

            EventSetDescriptor  _DSOnStatusUpdated = new EventSetDescriptor( beanClass,
                                     "DSOnStatusUpdated",
                                     DSOnStatusUpdatedListener.class,
                                     "DSOnStatusUpdated" );
            EventSetDescriptor[] eds = {_DSOnDataUpdated, _DSOnStatusUpdated};
            return eds;
        }
        catch( IntrospectionException ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    public Image getIcon( int iconKind ) {
        switch( iconKind ) {
            case BeanInfo.ICON_COLOR_16x16:
                // The mono file names are left null here, so mono requests return null. loadImage
                // reads the named file as a resource relative to this class, and an unrecognized
                // kind falls through to null.
                return( iconColor16x16Filename != null ? loadImage( iconColor16x16Filename ) : null );
            case BeanInfo.ICON_COLOR_32x32:
                return( iconColor32x32Filename != null ? loadImage( iconColor32x32Filename ) : null );
            case BeanInfo.ICON_MONO_16x16:
                return( iconMono16x16Filename != null ? loadImage( iconMono16x16Filename ) : null );
            case BeanInfo.ICON_MONO_32x32:
                return( iconMono32x32Filename != null ? loadImage( iconMono32x32Filename ) : null );
        }
        return null;
    }
}
