import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

// Pull tokenizer of HtmlPageParser: kXML2 (relaxed) under XmlPull's event codes, made to cope with HTML.
final class HtmlTokenizer {
   // elements without content: each START_TAG is followed by an END_TAG of our own
   private static final String[] VOID = {"br", "img", "input", "hr", "meta", "link", "base", "area", "col", "param",
         "wbr", "embed", "basefont", "frame"};
   // HTML entities beyond kXML2's five: "name hexcode "
   private static final String ENTITIES = "nbsp a0 iexcl a1 cent a2 pound a3 curren a4 yen a5 brvbar a6 sect a7 uml a8 "
         + "copy a9 ordf aa laquo ab not ac shy ad reg ae macr af deg b0 plusmn b1 sup2 b2 sup3 b3 acute b4 micro b5 "
         + "para b6 middot b7 cedil b8 sup1 b9 ordm ba raquo bb frac14 bc frac12 bd frac34 be iquest bf Agrave c0 "
         + "Aacute c1 Acirc c2 Atilde c3 Auml c4 Aring c5 AElig c6 Ccedil c7 Egrave c8 Eacute c9 Ecirc ca Euml cb "
         + "Igrave cc Iacute cd Icirc ce Iuml cf ETH d0 Ntilde d1 Ograve d2 Oacute d3 Ocirc d4 Otilde d5 Ouml d6 "
         + "times d7 Oslash d8 Ugrave d9 Uacute da Ucirc db Uuml dc Yacute dd THORN de szlig df agrave e0 aacute e1 "
         + "acirc e2 atilde e3 auml e4 aring e5 aelig e6 ccedil e7 egrave e8 eacute e9 ecirc ea euml eb igrave ec "
         + "iacute ed icirc ee iuml ef eth f0 ntilde f1 ograve f2 oacute f3 ocirc f4 otilde f5 ouml f6 divide f7 "
         + "oslash f8 ugrave f9 uacute fa ucirc fb uuml fc yacute fd thorn fe yuml ff OElig 152 oelig 153 "
         + "Scaron 160 scaron 161 Yuml 178 fnof 192 circ 2c6 tilde 2dc ensp 2002 emsp 2003 thinsp 2009 ndash 2013 "
         + "mdash 2014 lsquo 2018 rsquo 2019 sbquo 201a ldquo 201c rdquo 201d bdquo 201e dagger 2020 Dagger 2021 "
         + "bull 2022 hellip 2026 permil 2030 prime 2032 Prime 2033 lsaquo 2039 rsaquo 203a oline 203e euro 20ac "
         + "trade 2122 larr 2190 uarr 2191 rarr 2192 darr 2193 harr 2194 minus 2212 le 2264 ge 2265 ne 2260 "
         + "asymp 2248 infin 221e hearts 2665 ";
   private static final String XML_VERSION = "http://xmlpull.org/v1/doc/properties.html#xmldecl-version";

   /**
    * XmlPull event codes, plus 998 for the XML declaration
    */
   int type;
   String tagName;
   int attrCount;
   private final KXmlParser parser = new KXmlParser();
   private InputStream input;
   private String text;
   private boolean empty;
   private int depth;       // kXML2's depth before the current START_TAG
   private byte held;       // 1: kXML2's current event waits behind the 998 event; 2: a void element's END_TAG is due
   private boolean prolog;  // no START_TAG yet: watch for the XML declaration
   private boolean raw;     // inside <style> or <script>

   HtmlTokenizer(boolean relaxed) {
      try {
         this.parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
      } catch (XmlPullParserException e) {
      }
   }

   final void setInput(InputStream in, String encoding) throws IOException {
      this.input = in;
      try {
         this.parser.setInput(in, encoding);
         String s = ENTITIES;
         // entities are added after setInput, which in kXML2 starts a fresh entity table. Each
         // pair must end in a space, the last one too: "nbsp a0 " maps nbsp to (char) 0xA0
         for(int i = 0, mid, end; (mid = s.indexOf(' ', i)) != -1; i = end + 1) {
            end = s.indexOf(' ', mid + 1);
            this.parser.defineEntityReplacementText(s.substring(i, mid),
                  String.valueOf((char) Integer.parseInt(s.substring(mid + 1, end), 16)));
         }
      } catch (XmlPullParserException e) {
         // kXML2 wraps the reader's exception; an unknown charset must reach the caller as it is
         Throwable cause = e.getDetail();
         if(cause instanceof IOException) {
            throw (IOException) cause;
         }
         // any other parser failure at this point is reported against the encoding
         throw new UnsupportedEncodingException(encoding);
      }
      this.type = 0;
      this.tagName = this.text = null;
      // -1, as XmlPull gives when not on a start tag
      this.attrCount = -1;
      this.empty = this.raw = false;
      this.prolog = true;
      this.held = 0;
   }

   // the caller catches whatever is thrown
   final void require(int type, String namespace, String name) throws IOException {
      // compares with the translated event, so CDATA, broken references and raw comments are
      // required as 4; a null name, or a null or empty namespace, matches anything
      if(type != this.type || name != null && !name.equals(this.tagName)
            || namespace != null && namespace.length() > 0 && !namespace.equals(this.parser.getNamespace())) {
         throw new IOException("expected event " + type + ", not " + this.type);
      }
   }

   // nextToken()
   final void advance() throws IOException {
      KXmlParser p = this.parser;
      // the END_TAG made here keeps tagName from its START_TAG
      if(this.held == 2) {
         this.held = 0;
         this.type = 3;
         this.attrCount = -1;
         this.empty = this.raw = false;
         return;
      }

      try {
         // the parser already stands on the event after the declaration; report it without moving
         // on
         if(this.held == 1) {
            this.held = 0;
         } else {
            do {
               // on an END_TAG kXML2's depth still counts the closed element, so one is taken off
               // to get the level the next START_TAG is pushed from
               this.depth = p.getDepth() - (p.getEventType() == 3 ? 1 : 0);
               try {
                  p.nextToken();
               } catch (RuntimeException e) {
                  // kXML2 throws on a bad numeric reference (&#xZZ;), after consuming it
               }
            } while(p.getEventType() == 3 && isVoid(p.getName())); // ours was reported already

            // the declaration property is set once <?xml ...?> is read; it is reported once, as
            // 998, before the event that follows it
            if(this.prolog && p.getProperty(XML_VERSION) != null) {
               this.prolog = false;
               this.held = 1;
               this.type = 998;
               this.tagName = this.text = null;
               this.attrCount = -1;
               return;
            }
         }

         int t = p.getEventType();
         String name = p.getName();
         String s = null;
         boolean emptyTag = false;
         if(t == 2) {
            // kXML2 leaves a start tag cut off by the end of input off its stack: close it here
            emptyTag = isVoid(name) || p.getDepth() == this.depth;
            // 2 makes the next advance return this element's END_TAG
            this.held = (byte) (emptyTag ? 2 : 0);
            // <x/> also counts as empty, but kXML2 reports its END_TAG itself, so none is held for
            // it
            emptyTag = emptyTag || p.isEmptyElementTag();
            // a self-closed <script/> does not switch to raw text
            this.raw = !emptyTag && ("style".equalsIgnoreCase(name) || "script".equalsIgnoreCase(name));
            this.prolog = false;
         } else if(t == 3) {
            this.raw = false;
         } else if(t == 6 && name != null && name.length() > 1 && name.charAt(0) == '#') {
            try {
               char x = name.charAt(1);
               int c = x == 'x' || x == 'X' ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
               s = c > 0xFFFF ? "?" : String.valueOf((char) c);
            } catch (RuntimeException ex) {
            }
         } else {
            s = p.getText();
            // CDATA, a broken reference ("AT&T") and comments around style sheets are text
            if(t == 5 || t == 6 && name == null || t == 9 && this.raw && s != null && !s.startsWith("ERR: ")) {
               t = 4;
            }
         }

         this.type = t;
         this.tagName = name;
         // -1 unless on a START_TAG
         this.attrCount = p.getAttributeCount();
         this.text = s;
         this.empty = emptyTag;
      } catch (EOFException e) {
         // CountingInputStream ends a known-length body this way
         this.type = 1;
         this.tagName = this.text = null;
         this.attrCount = -1;
         this.empty = false;
      } catch (XmlPullParserException e) {
         // only the message is kept
         throw new IOException(e.getMessage());
      }
   }

   final String attrName(int i) {
      return this.parser.getAttributeName(i);
   }

   final String attrValue(int i) {
      String v = this.parser.getAttributeValue(i);
      // relaxed kXML2 gives a value-less attribute (checked) the literal "1"; a parsed "1" is another instance
      return v == "1" ? this.parser.getAttributeName(i) : v;
   }

   final String readText() {
      return this.text;
   }

   final boolean isEmptyElementTag() {
      return this.empty;
   }

   final void close() {
      try {
         // detaches the parser; the stream is closed here and nulled, so a second close does
         // nothing
         this.parser.setInput((Reader) null);
      } catch (XmlPullParserException e) {
      }

      if(this.input != null) {
         try {
            this.input.close();
         } catch (IOException e) {
         }
         this.input = null;
      }
   }

   private static boolean isVoid(String name) {
      // case-insensitive; a null name gives false
      for(int i = VOID.length - 1; i >= 0; --i) {
         if(VOID[i].equalsIgnoreCase(name)) {
            return true;
         }
      }
      return false;
   }
}
