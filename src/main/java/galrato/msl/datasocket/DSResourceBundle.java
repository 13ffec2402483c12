/*
 * Loads key=value message text once, when the class initialises, and serves it by key. The static
 * block builds a built-in text in that format, or uses Res.properties from the working directory
 * instead when that file exists. It passes the stream to the constructor, which reads it fully,
 * drops the first line and pairs the remaining tokens into a table. getBundle returns that single
 * instance, or null if construction threw, and getString returns an empty string for any unknown
 * key.
 */
package galrato.msl.datasocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

class DSResourceBundle
{
   /**
    * Set only by the static block; the constructor closes it after reading.
    */
   private static BufferedInputStream DataStream;
   private static DSResourceBundle Resource;

   /**
    * Never returns null: a missing key yields "", so callers get blank text rather than an error.
    */
   String getString (String key)
      {
      String returnVal = (String)Lookup.get (key);
      if (returnVal == null)
         returnVal = "";
      return returnVal;
      }


   static DSResourceBundle getBundle ()
      {
      return Resource;
      }


   /**
    * Collects every byte of the stream, copying only the count each read reports, and closes the
    * stream before parsing. An IOException from reading or closing propagates to the caller.
    */
   DSResourceBundle (BufferedInputStream istream)
      throws IOException
      {
      byte[] buffer = new byte[1024];
      int thisRead = 0;

      ByteArrayOutputStream DataBytes = new ByteArrayOutputStream ();
      // read returns -1 only at end of stream; the whole is decoded with the platform charset.
      do
         {
         thisRead = istream.read (buffer);
         if (thisRead > 0)
            DataBytes.write (buffer, 0, thisRead);
         } while (thisRead != -1);
      istream.close ();
      String DataString = DataBytes.toString ();

      // Newlines and '=' both split tokens and are dropped, so the line Active_=Active: gives
      // "Active_" and "Active:". Blank lines vanish, and a value containing '=' splits into two
      // tokens, which shifts every later key/value pairing by one.
      StringTokenizer tokenizer = new StringTokenizer (DataString, "\n=", false);
      String key = null, data = null;
      Lookup = new Hashtable();
      // The first line must be a single token with no '='; otherwise the skip removes only part of
      // it and the pairing starts off by one.
      if (tokenizer.hasMoreTokens ())
         tokenizer.nextToken(); // Skip Comment line.
      while (tokenizer.hasMoreTokens())
         {
         key = tokenizer.nextToken();
         // With an odd token count the last key has no value and is left out.
         data = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
         if (key != null && data != null)
            {
            // Hashtable.put replaces an earlier value, so for a repeated key the later line wins.
            Lookup.put (key, data);
            key = null;
            data = null;
            }
         }
      }

   /**
    * Built-in messages in the same format the constructor parses; their first line is the header
    * that the constructor skips.
    */
   static String DefaultRes = new String ("");
   /**
    * Runs after the DefaultRes initialiser above, since static initialisers execute in textual
    * order.
    */
   static
      {
      DefaultRes = DefaultRes.concat ("#Mon Aug 03 10:36:19 CDT 1998\n");
      DefaultRes = DefaultRes.concat ("Unexpected_type=Unexpected type encountered\n");
      DefaultRes = DefaultRes.concat ("Checking_for_Link=Checking for Link\n");
      DefaultRes = DefaultRes.concat ("Not_a_link=Not a link\n");
      DefaultRes = DefaultRes.concat ("Invalid_Cast=Invalid Cast\n");
      DefaultRes = DefaultRes.concat ("Data_Read=Data Read\n");
      DefaultRes = DefaultRes.concat ("Data_Written=Data Written\n");
      DefaultRes = DefaultRes.concat ("Error_Reading_Data=Error Reading Data\n");
      DefaultRes = DefaultRes.concat ("Error_Downloading=Error Downloading Data\n");
      DefaultRes = DefaultRes.concat ("connection_exists=Can't connect to data item, another connection exists\n");
      DefaultRes = DefaultRes.concat ("Not_permitted_to_create=Not permitted to create new items\n");
      DefaultRes = DefaultRes.concat ("Not_permitted_to=Not permitted to write data item\n");
      DefaultRes = DefaultRes.concat ("Active_=Active:\n");
      DefaultRes = DefaultRes.concat ("Downloading=Downloading\n");
      DefaultRes = DefaultRes.concat ("Error_Creating_DSS=Error Creating DataSocket Server Connection\n");
      DefaultRes = DefaultRes.concat ("Can_t_connect_to_data=Can't connect to data item.\n");
      DefaultRes = DefaultRes.concat ("Connecting_to_DSS=Connecting to DataSocket Server\n");
      DefaultRes = DefaultRes.concat ("Can_t_create_item=Can't create item, name has illegal characters\n");
      DefaultRes = DefaultRes.concat ("Error_Establishing=Error Establishing URL Stream\n");
      DefaultRes = DefaultRes.concat ("Can_t_connect_to=Can't connect to server, server connection limit exceeded\n");
      DefaultRes = DefaultRes.concat ("Reading_Data=Reading Data\n");
      DefaultRes = DefaultRes.concat ("bytes=bytes\n");
      DefaultRes = DefaultRes.concat ("Not_permitted_to_read=Not permitted to read data item\n");
      DefaultRes = DefaultRes.concat ("Idle_=Idle:\n");
      DefaultRes = DefaultRes.concat ("Error_=Error:\n");
      DefaultRes = DefaultRes.concat ("Error_Parsing_Url=Error Parsing Url\n");
      DefaultRes = DefaultRes.concat ("Download_Complete=Download Complete\n");
      DefaultRes = DefaultRes.concat ("Invalid_File_Format=Invalid File Format\n");
      DefaultRes = DefaultRes.concat ("Cannot_index_flex=Cannot index flex type\n");
      DefaultRes = DefaultRes.concat ("Connected_to_DSS=Connected to DataSocket Server\n");
      DefaultRes = DefaultRes.concat ("Unconnected_=Unconnected\n");
      DefaultRes = DefaultRes.concat ("Downloaded=Downloaded\n");
      DefaultRes = DefaultRes.concat ("Forwarding_to_New_URL=Forwarding to New URL\n");
      DefaultRes = DefaultRes.concat ("Error_Parsing_URL=Error Parsing URL\n");
      DefaultRes = DefaultRes.concat ("Error_in_URL_Anchor=Error in URL Anchor\n");
      DefaultRes = DefaultRes.concat ("Parsing_URL=Parsing URL\n");
      DefaultRes = DefaultRes.concat ("Can_t_create_data=Can't create data item, server item limit exceeded.\n");
      DefaultRes = DefaultRes.concat ("Error_Writing_Data=Error Writing Data\n");
      DefaultRes = DefaultRes.concat ("Connecting_to_URL=Connecting to URL\n");
      DefaultRes = DefaultRes.concat ("Invalid_Access_Mode=Invalid Access Mode\n");
      DefaultRes = DefaultRes.concat ("Too_many_Cluster=Too many Cluster Elements\n");
      DefaultRes = DefaultRes.concat ("Writing_Data=Writing Data\n");
      DefaultRes = DefaultRes.concat ("Error_Determining=Error Determining Data Format\n");
      DefaultRes = DefaultRes.concat ("Error_Cannot_open=Cannot open file for writing\n");
      DefaultRes = DefaultRes.concat ("Error_Parsing_Data=Error Parsing Data\n");
      DefaultRes = DefaultRes.concat ("Data_Socket_Data=DataSocket Data Corrupt\n");
      DefaultRes = DefaultRes.concat ("Feature_not=Feature not implemented\n");
      DefaultRes = DefaultRes.concat ("Too_many_Array=Too many Array dimensions\n");
      DefaultRes = DefaultRes.concat ("Error_Out_of_Memory=Out of Memory\n");
      DefaultRes = DefaultRes.concat ("Error_Not_a_Link=Error: Not a link\n");
      DefaultRes = DefaultRes.concat ("Error_DSS_Shut_Down=Data Socket Server Shutdown\n");
      DefaultRes = DefaultRes.concat ("Error_DSS_Connection=Connection to DataSocket Server lost\n");
      DefaultRes = DefaultRes.concat ("Error_Cannot_open_read=Cannot open file for reading\n");
      DefaultRes = DefaultRes.concat ("Error_Cannot_open_write=Cannot open file for writing\n");
      
      File ResourceFile = null;
      try
         {
         // A relative path, resolved against the process's working directory. When the file exists
         // it replaces the defaults entirely, so any key it lacks reads as "".
         ResourceFile =	new  File ("Res.properties");
         if (ResourceFile != null && ResourceFile.exists())
            DataStream = new BufferedInputStream (new FileInputStream (ResourceFile));
         else
            {
            // getBytes uses the platform charset, which matches the decoding in the constructor.
            DataStream = new BufferedInputStream (new ByteArrayInputStream (DefaultRes.getBytes()));
            }
         }
      catch (Exception e)
         {
         // Any exception while checking or opening the file falls back to the built-in text.
         DataStream = new BufferedInputStream (new ByteArrayInputStream (DefaultRes.getBytes()));
         ResourceFile = null;
         }

      try
         {
         // If the constructor throws, the exception is swallowed and Resource stays null, so
         // getBundle returns null.
         Resource = new DSResourceBundle (DataStream);
         }
      catch (Exception e)
         {
         }
      }

   /**
    * Key-to-text table filled only in the constructor; it is a raw Hashtable, so getString casts
    * each result.
    */
   private Hashtable Lookup;
}
