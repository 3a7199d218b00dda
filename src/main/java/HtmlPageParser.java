import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class HtmlPageParser {
   /**
    * Source of tokens; its type, tagName and attribute accessors always describe the current
    * token, which each handler reads before advancing.
    */
   private HtmlTokenizer tokenizer;
   private AppController pageHost;
   private NavigationController listener;
   private ImageCache page;
   /**
    * Receives every layout call; the other handlers depend on the element, form and link indices
    * it returns.
    */
   LayoutRenderer renderer;
   /**
    * May be null. While it is set, parsing stops as soon as it reports it is no longer loading,
    * and its encoding is handed to the tokenizer.
    */
   private PageLoadTask resourceLoader;
   /**
    * Created on first use by fetchResource or handleLink; it receives image URLs and
    * "ext:css:"-prefixed stylesheet URLs.
    */
   public PageLoadTask styleLoader;
   /**
    * Stays -1 until flushText finds link text that passes the next-page test; it then holds
    * page.sizeMarker as read at that moment.
    */
   public int nextLinkElement;
   /**
    * Lowest next-page score seen so far. It starts at 999, and because ties are accepted, a later
    * link with an equal score replaces an earlier one.
    */
   private int bestScore;
   /**
    * Set by token type 1; every nested processTokens level then returns, and no end-token check is
    * made for the enclosing tags.
    */
   boolean finished;
   /**
    * True from the select start tag until the select has been emitted, so the close handling adds
    * it to the renderer at most once.
    */
   private boolean pendingSelect;
   private String selectName;
   private boolean multiple;
   /**
    * Collects one Object[] per option (text, value bytes, Boolean selected) until the select
    * closes; it is then passed to addSelect and reset to null.
    */
   private Vector options;
   private boolean inOption;
   private String optionText;
   private String optionValue;
   private boolean optionSelected;
   /**
    * -1 when outside a link. Otherwise the renderer's link index, and text is buffered in
    * textBuffer rather than added straight away.
    */
   private int linkIndex;
   /**
    * Text of the current link, held back so flushText can score the whole link text at once.
    */
   private StringBuffer textBuffer;
   /**
    * Base against which form actions, anchor hrefs, image sources and stylesheet links are
    * resolved.
    */
   String baseUrl;
   /**
    * Form index passed to every form control; -1 outside a form.
    */
   private int formIndex;
   private boolean inTextarea;
   private String textareaValue;
   private String textareaName;
   /**
    * True until checkProgress first calls onIdle. After that, only the elapsed-time condition can
    * trigger onIdle again.
    */
   private boolean layoutPending;
   /**
    * Counts checkProgress calls made while the repaint interval has elapsed; onIdle fires on every
    * 32nd of them.
    */
   private int tickCount;
   private boolean inTitle;
   private boolean inStyle;
   private boolean inScript;
   private boolean inList;
   private boolean orderedList;
   /**
    * Number shown before the next ordered-list item; reset to 1 by each ol start tag.
    */
   private int listCounter;
   /**
    * Set by li so that only the first text after it gets the list marker.
    */
   private boolean listItemPending;
   private boolean inTable;
   private boolean inCell;
   /**
    * Value of the last base href; only img sources use it.
    */
   private String baseHref;
   /**
    * Created on the first refresh meta tag; each entry joins the http-equiv value, a "|" separator
    * and the resolved target.
    */
   public Vector refreshUrls;
   /**
    * Receives the type and value pairs of ucf tags; it must be set before such a tag with a type
    * attribute is parsed.
    */
   public FormDataWriter formData;
   /**
    * Set by token type 998 or by a type 10 token whose text names xhtml-mobile10.dtd; start tags
    * are rejected until it is true.
    */
   boolean xhtmlMobile10;
   /**
    * Ensures the loader refresh and renderer layout setup run only on the first start tag.
    */
   private boolean flushed;
   /**
    * Selector table built by parseStyle from style elements and external stylesheets; null until
    * the first CSS arrives.
    */
   private Hashtable styleRules;
   /**
    * 0 is the default alignment and 1 is centered; only 1 is ever assigned by the style code.
    */
   private int alignment;
   /**
    * -1 means no background colour is set for the current block.
    */
   private int backgroundColor;
   private int textColor;
   /**
    * Starts from the page host's font size; -1 means no size is applied.
    */
   private int fontSize;
   /**
    * Bit 2 marks colour resolved, bit 4 alignment, bit 8 font size, and bit 1 all three. Once a
    * bit is set, later style sources are not consulted for that property, so the first source
    * consulted wins.
    */
   private int styleFlags;
   /**
    * Bit 2 marks the background colour resolved; each border value gets a bit from 4 upward; bit 1
    * is set once bits 2 to 128 (254) are all set.
    */
   private int backgroundFlags;
   /**
    * Two rows of three border values with -1 meaning unset; handleBlock applies row 0 before the
    * block and row 1 after it.
    */
   private int[][] borders;
   /**
    * The tag, id and class stacks are pushed and popped together, so equal depths line up as one
    * ancestor for CssParser.matchRules.
    */
   private Stack tagStack;
   private Stack idStack;
   private Stack classNameStack;
   /**
    * One buffer shared by all nested processTokens levels, each of which clears it on entry. This
    * works because pending text is always flushed before a start tag is handled.
    */
   private StringBuffer pendingText;

   /**
    * Every field is first set to its default and then the five collaborators are stored. pageHost
    * must be non-null, because its font is read at the end.
    */
   public HtmlPageParser(AppController pageHost, PageLoadTask resourceLoader, ImageCache page, NavigationController listener, LayoutRenderer renderer) {
      this.tokenizer = new HtmlTokenizer(true);
      this.pageHost = null;
      this.listener = null;
      this.page = null;
      this.renderer = null;
      this.resourceLoader = null;
      this.styleLoader = null;
      this.nextLinkElement = -1;
      this.bestScore = 999;
      this.finished = false;
      this.pendingSelect = true;
      this.selectName = null;
      this.multiple = false;
      this.options = null;
      this.inOption = false;
      this.optionText = null;
      this.optionValue = null;
      this.optionSelected = false;
      this.linkIndex = -1;
      this.textBuffer = new StringBuffer();
      this.formIndex = -1;
      this.inTextarea = false;
      this.textareaValue = null;
      this.textareaName = null;
      this.layoutPending = true;
      this.tickCount = 0;
      this.inTitle = false;
      this.inStyle = false;
      this.inScript = false;
      this.inList = false;
      this.orderedList = false;
      this.listCounter = 1;
      this.listItemPending = false;
      this.inTable = false;
      this.inCell = false;
      this.baseHref = "";
      this.refreshUrls = null;
      this.formData = null;
      this.xhtmlMobile10 = false;
      this.flushed = false;
      this.styleRules = null;
      this.alignment = 0;
      this.backgroundColor = -1;
      this.textColor = -1577058305;
      this.fontSize = 0;
      this.styleFlags = 0;
      this.backgroundFlags = 0;
      // Both rows start unset (-1); handleBlock resets them in place for every block.
      this.borders = new int[][]{{-1, -1, -1}, {-1, -1, -1}};
      this.tagStack = new Stack();
      this.idStack = new Stack();
      this.classNameStack = new Stack();
      this.pendingText = new StringBuffer();
      this.pageHost = pageHost;
      this.resourceLoader = resourceLoader;
      this.page = page;
      this.listener = listener;
      this.renderer = renderer;
      this.fontSize = StringUtil.getFont(this.pageHost.font).getSize();
   }

   /**
    * Returns 1 after normal parsing and -1 when the page is rejected as not XHTML Mobile 1.0.
    * Other Throwables are swallowed and leave the result at 1; only an unsupported encoding is
    * reported, as a new exception with no message.
    */
   int parse(InputStream stream) throws UnsupportedEncodingException {
      int result = 1;
      try {
         // A null encoding leaves the choice to the tokenizer.
         String encoding = this.resourceLoader == null ? null : this.resourceLoader.encoding;
         this.tokenizer.setInput(stream, encoding);
         // The stream must start with a type 0 token; advancing past it puts the first real token
         // in place for processTokens.
         this.tokenizer.require(0, null, null);
         this.tokenizer.advance();
         result = this.processTokens();
      } catch (Throwable e) {
         if(e instanceof UnsupportedEncodingException) {
            throw new UnsupportedEncodingException();
         }
      }

      return result;
   }

   /**
    * Consumes the content of the current start tag and leaves the tokenizer on its end token for
    * the caller to require. An empty-element tag has no content, so a single advance is enough;
    * otherwise processTokens returns at the first end token of this level.
    */
   private void processNext() throws IOException {
      if(this.tokenizer.isEmptyElementTag()) {
         this.tokenizer.advance();
         return;
      }

      this.tokenizer.advance();
      this.processTokens();
   }

   /**
    * Handles tokens until it reaches an end token (type 3), which it leaves as the current token,
    * or the end of the document (type 1). Returns -1 when a start tag or doctype shows the page is
    * not XHTML Mobile 1.0, and 1 otherwise, including when the loader stops.
    */
   private int processTokens() throws IOException {
      boolean done = false;
      StringBuffer text = this.pendingText;
      text.setLength(0);

      while(true) {
         try {
            // Gives loader and UI threads a chance to run between tokens.
            Thread.yield();
            // A loader that has stopped loading ends parsing at once, and processTokens returns 1.
            if(this.resourceLoader != null && !this.resourceLoader.isLoading()) {
               break;
            }

            int type;
            switch(type = this.tokenizer.type) {
            // Type 1 ends this level and, through finished, all enclosing levels.
            case 1:
               done = true;
               this.finished = true;
               break;
            case 2: {
               if(!this.xhtmlMobile10) {
                  return -1;
               }

               // On the first accepted start tag the page is refreshed and the renderer layout is
               // set up with 512 and 4 before any content is added.
               if(!this.flushed) {
                  this.flushed = true;
                  if(this.resourceLoader != null) {
                     this.resourceLoader.refreshPage();
                  }

                  this.renderer.initLayout(512, 4);
                  this.renderer.flushLayout();
               }

               // Text gathered before this tag is emitted first, so it appears ahead of whatever
               // the tag produces.
               if(text != null && text.length() > 0) {
                  this.addText(text.toString());
                  text.setLength(0);
               }

               // Tag names are compared in lower case. Attribute names are compared exactly as
               // given, except in input, where they are lower-cased.
               String tag = this.tokenizer.tagName.toLowerCase();
               boolean handled = false;
               if("form".equals(tag)) {
                  String action = "";
                  String method = "";
                  String charset = "";
                  String enctype = "";
                  int count = this.tokenizer.attrCount;

                  for(int idx = 0; idx < count; ++idx) {
                     String attr = this.tokenizer.attrName(idx);
                     if("action".equals(attr)) {
                        action = UrlUtil.resolveUrl(this.baseUrl, this.tokenizer.attrValue(idx));
                     } else if("method".equals(attr)) {
                        method = this.tokenizer.attrValue(idx);
                     } else if("charset".equals(attr)) {
                        charset = this.tokenizer.attrValue(idx);
                     } else if("enctype".equals(attr)) {
                        enctype = this.tokenizer.attrValue(idx);
                     }
                  }

                  // Any method other than post in any letter case, including none, submits as 0.
                  boolean post = "post".equals(method.toLowerCase());
                  this.formIndex = this.renderer.startForm(StringUtil.toBytes(action), StringUtil.toBytes(enctype), StringUtil.toBytes(charset), (byte)(post ? 1 : 0), (byte)1);
               } else if("input".equals(tag)) {
                  String id = null;
                  String name = "";
                  String value = "";
                  String inputType = "text";
                  // Used when no maxlength attribute is present.
                  int maxLength = 8192;
                  boolean checked = false;
                  String src = "";
                  int width = 0;
                  int height = 0;
                  String alt = "";
                  int count = this.tokenizer.attrCount;

                  for(int idx = 0; idx < count; ++idx) {
                     String attr = this.tokenizer.attrName(idx);
                     if("name".equals(attr.toLowerCase())) {
                        name = this.tokenizer.attrValue(idx);
                     } else if("value".equals(attr.toLowerCase())) {
                        value = this.tokenizer.attrValue(idx);
                     } else if("type".equals(attr.toLowerCase())) {
                        inputType = this.tokenizer.attrValue(idx);
                     } else if("maxlength".equals(attr.toLowerCase())) {
                        maxLength = StringUtil.parseInt(this.tokenizer.attrValue(idx));
                     } else if("checked".equals(attr.toLowerCase())) {
                        checked = true;
                     } else if("id".equals(attr.toLowerCase())) {
                        id = this.tokenizer.attrValue(idx);
                     } else if("src".equals(attr.toLowerCase())) {
                        src = this.tokenizer.attrValue(idx);
                     } else if("width".equals(attr.toLowerCase())) {
                        width = StringUtil.parseInt(this.tokenizer.attrValue(idx));
                     } else if("height".equals(attr.toLowerCase())) {
                        height = StringUtil.parseInt(this.tokenizer.attrValue(idx));
                     } else if("alt".equals(attr.toLowerCase())) {
                        alt = this.tokenizer.attrValue(idx);
                     }
                  }

                  byte[] nameBytes = StringUtil.toBytes(name);
                  // Without an id attribute, the name is also used as the control id.
                  byte[] idBytes = id == null ? nameBytes : StringUtil.toBytes(id);
                  byte[] valueBytes = StringUtil.toBytes(value);
                  // Dispatch order: text and password become text fields, checkbox and radio
                  // become checkboxes, reset, submit and button become buttons, then file, hidden
                  // and image; any other type, for example "email", falls through to a plain text
                  // field.
                  if(!"text".equals(inputType) && !"password".equals(inputType)) {
                     if(!"checkbox".equals(inputType) && !"radio".equals(inputType)) {
                        if(!"reset".equals(inputType) && !"submit".equals(inputType) && !"button".equals(inputType)) {
                           if("file".equals(inputType)) {
                              this.renderer.addFileField(nameBytes, this.formIndex, idBytes);
                           } else if("hidden".equals(inputType)) {
                              this.renderer.addHiddenField(nameBytes, valueBytes, this.formIndex, idBytes);
                           } else if("image".equals(inputType)) {
                              String imageUrl = UrlUtil.resolveUrl(this.baseUrl, src);
                              this.renderer.addImageField(this.formIndex, nameBytes, idBytes, StringUtil.toBytes(imageUrl), StringUtil.toBytes(alt), width, height, false);
                              // Image buttons fetch their picture like ordinary images, subject to
                              // the same display-mode check in fetchResource.
                              if(imageUrl != null && imageUrl.length() != 0) {
                                 this.fetchResource(imageUrl);
                              }
                           } else {
                              this.renderer.addTextField(nameBytes, valueBytes, idBytes, 1, -1, maxLength, 0, this.formIndex, -1, false, false, false);
                           }
                        } else {
                           int buttonKind;
                           // Reset buttons use kind 5; submit and plain buttons share kind 4.
                           if("reset".equals(inputType)) {
                              buttonKind = 5;
                           } else {
                              buttonKind = 4;
                           }

                           this.renderer.addButton(nameBytes, valueBytes, this.formIndex, buttonKind, null, idBytes);
                        }
                     } else {
                        int checkKind;
                        if("checkbox".equals(inputType)) {
                           checkKind = 2;
                        } else {
                           checkKind = 3;
                        }

                        this.renderer.addCheckbox(nameBytes, valueBytes, this.formIndex, checked, checkKind, idBytes, false, false);
                     }
                  } else {
                     int inputMode = 0;
                     if("password".equals(inputType)) {
                        inputMode = 1;
                     }

                     this.renderer.addTextField(nameBytes, valueBytes, idBytes, 1, -1, maxLength, inputMode, this.formIndex, -1, false, false, false);
                  }
               } else if("br".equals(tag)) {
                  this.renderer.newLine();
               } else if("a".equals(tag)) {
                  String href = null;
                  String anchorName = null;
                  String anchorId = null;
                  int count = this.tokenizer.attrCount;

                  for(int idx = 0; idx < count; ++idx) {
                     String attr = this.tokenizer.attrName(idx);
                     if("href".equals(attr)) {
                        href = UrlUtil.resolveUrl(this.baseUrl, this.tokenizer.attrValue(idx));
                     } else if("name".equals(attr)) {
                        anchorName = this.tokenizer.attrValue(idx);
                     } else if("id".equals(attr)) {
                        anchorId = this.tokenizer.attrValue(idx);
                     }
                  }

                  // An id takes precedence over a name when the anchor target is registered.
                  if(StringUtil.isNotEmpty(anchorId)) {
                     this.renderer.addAnchor(anchorId);
                  } else if(StringUtil.isNotEmpty(anchorName)) {
                     this.renderer.addAnchor(anchorName);
                  }

                  if(href != null) {
                     // Text still buffered under a previous link is emitted with that link's index
                     // before linkIndex is replaced.
                     this.flushText();
                     this.linkIndex = this.renderer.startLink(-1, -1, false, false, (byte)1, StringUtil.toBytes(href));
                  }

                  // handleInline consumes the link content and, for "a", emits the buffered link
                  // text and clears linkIndex; handled skips the shared close handling below.
                  this.handleInline("a");
                  handled = true;
               } else if("img".equals(tag)) {
                  int count;
                  // An img without attributes produces nothing.
                  if((count = this.tokenizer.attrCount) > 0) {
                     String src = "";
                     int width = 0;
                     int height = 0;
                     String alt = "";
                     boolean noSelect = false;

                     for(int idx = 0; idx < count; ++idx) {
                        String attr = this.tokenizer.attrName(idx);
                        if("src".equals(attr)) {
                           if(this.baseHref != null && this.baseHref.length() > 0) {
                              String base = this.baseUrl;
                              if(!this.baseHref.startsWith("http://")) {
                                 // Relative <base href>: insert it after the last slash of the page URL
                                 int slash;
                                 if((slash = base.lastIndexOf(47)) > 0) {
                                    base = new StringBuffer().append(base.substring(0, slash + 1)).append(this.baseHref).append(base.substring(slash + 1, base.length())).toString();
                                 }
                              } else {
                                 base = this.baseHref;
                              }

                              src = UrlUtil.resolveUrl(base, this.tokenizer.attrValue(idx));
                           } else {
                              src = UrlUtil.resolveUrl(this.baseUrl, this.tokenizer.attrValue(idx));
                           }
                        } else if("width".equals(attr)) {
                           width = StringUtil.parseInt(this.tokenizer.attrValue(idx));
                        } else if("height".equals(attr)) {
                           height = StringUtil.parseInt(this.tokenizer.attrValue(idx));
                        } else if("alt".equals(attr)) {
                           alt = this.tokenizer.attrValue(idx);
                        } else if("noselect".equals(attr)) {
                           noSelect = "true".equals(this.tokenizer.attrValue(idx));
                        }
                     }

                     if(src != null && src.length() != 0) {
                        // In display mode 0, a placeholder is sized from the host font: a
                        // reference glyph width plus 2, or the alt text width plus 4, capped at
                        // AppController.maxWidth - 2, with the height of one line.
                        if(BrowserConfig.displayMode == 0) {
                           width = StringUtil.charWidth(this.pageHost.font, '\u7f2c') + 2;
                           height = StringUtil.lineHeight(this.pageHost.font);
                           if(StringUtil.isNotEmpty(alt)) {
                              width = StringUtil.fontWidth(this.pageHost.font, alt) + 4;
                           }

                           if(width > AppController.maxWidth - 2) {
                              width = AppController.maxWidth - 2;
                           }
                        }

                        int negWidth = -width;
                        int negHeight = -height;
                        // Centering applies only outside tables.
                        boolean centered = !this.inTable && this.alignment == 1;
                        // noselect images are not tied to any element. Inside a link they share
                        // the link's index. Otherwise each image gets its own "img" element from
                        // beginTag, and linkIndex is put back to -1 so following text is not
                        // treated as link text.
                        if(noSelect) {
                           this.renderer.addImage(StringUtil.toBytes(src), negWidth, negHeight, centered, -1, StringUtil.toBytes(alt));
                        } else if(this.linkIndex != -1) {
                           this.renderer.addImage(StringUtil.toBytes(src), negWidth, negHeight, centered, this.linkIndex, StringUtil.toBytes(alt));
                        } else {
                           this.linkIndex = this.renderer.beginTag(-1, false, true, (byte)1, StringUtil.toBytes("img"));
                           this.renderer.addImage(StringUtil.toBytes(src), negWidth, negHeight, centered, this.linkIndex, StringUtil.toBytes(alt));
                           this.linkIndex = -1;
                        }

                        // The fetch is skipped while the page reports pendingFlag 2 with a
                        // non-zero nextId.
                        boolean deferred = this.page.pendingFlag == 2 && StringUtil.isNonZero(this.page.nextId);
                        if(!deferred && BrowserConfig.displayMode != 0 && src != null && src.length() != 0 && this.resourceLoader != null) {
                           this.fetchResource(src);
                        }

                        this.checkProgress();
                     }
                  }
               } else if("font".equals(tag)) {
                  this.handleFont();
               } else if("select".equals(tag)) {
                  this.handleSelect();
               } else if("option".equals(tag)) {
                  this.handleOption();
               } else if("title".equals(tag)) {
                  // These three flags redirect text: title text goes to setTitle, style text to
                  // parseStyle, and script text is dropped.
                  this.inTitle = true;
               } else if("style".equals(tag)) {
                  this.inStyle = true;
               } else if("script".equals(tag)) {
                  this.inScript = true;
               } else if("hr".equals(tag)) {
                  this.handleHr();
               } else if(!"big".equals(tag) && !"small".equals(tag)) {
                  if(!"b".equals(tag) && !"strong".equals(tag)) {
                     if(!"i".equals(tag) && !"italic".equals(tag) && !"u".equals(tag)) {
                        if("p".equals(tag)) {
                           this.handleBlock("p");
                           handled = true;
                        } else if("div".equals(tag)) {
                           this.handleBlock("div");
                           handled = true;
                        } else if("span".equals(tag)) {
                           this.handleInline("span");
                           handled = true;
                        } else if("base".equals(tag)) {
                           this.handleBase();
                        } else if("meta".equals(tag)) {
                           this.handleMetaRefresh();
                        } else if("textarea".equals(tag)) {
                           this.handleTextarea();
                        } else if("ucf".equals(tag)) {
                           this.handleFormValue();
                        } else if(!"h1".equals(tag) && !"h2".equals(tag) && !"h3".equals(tag) && !"h4".equals(tag) && !"h5".equals(tag) && !"h6".equals(tag)) {
                           if("link".equals(tag)) {
                              this.handleLink();
                           } else if("li".equals(tag)) {
                              // The marker is prefixed by addText to the first text chunk of the
                              // item.
                              this.listItemPending = true;
                           } else if("ul".equals(tag)) {
                              this.inList = true;
                              this.orderedList = false;
                              this.renderer.newLine();
                           } else if("ol".equals(tag)) {
                              this.inList = true;
                              this.orderedList = true;
                              // Each ordered list restarts its numbering at 1.
                              this.listCounter = 1;
                              this.renderer.newLine();
                           } else if("table".equals(tag)) {
                              // Inside a table, text outside a cell is dropped by addText.
                              this.inTable = true;
                              this.inCell = false;
                              this.renderer.beginTable();
                           } else if("tr".equals(tag)) {
                              this.renderer.beginRow();
                           } else if(!"td".equals(tag) && !"th".equals(tag)) {
                              // Body colour (property 1) and font size (property 5) come from
                              // "body" rules, so only style rules parsed before the body tag can
                              // take effect.
                              if("body".equals(tag)) {
                                 int bodyColor;
                                 if((bodyColor = CssParser.findInt("body", this.styleRules, 1)) != -1) {
                                    this.textColor = bodyColor;
                                    this.renderer.setTextColor(this.textColor);
                                 }

                                 int bodyFontSize;
                                 if((bodyFontSize = CssParser.findInt("body", this.styleRules, 5)) != -1) {
                                    this.fontSize = bodyFontSize;
                                    this.renderer.setFontSize(this.fontSize);
                                 }
                              }
                           } else {
                              // th cells are rendered bold; the bold style is ended when the cell
                              // closes.
                              this.inCell = true;
                              this.renderer.beginCell();
                              if("th".equals(tag)) {
                                 this.startBold();
                              }
                           }
                        } else {
                           this.handleBlock(tag);
                           handled = true;
                        }
                     }
                  } else {
                     this.startBold();
                  }
               }

               // Tags handled by handleBlock or handleInline have already consumed their content
               // and run their own closing steps.
               if(!handled) {
                  this.processNext();
                  // The nested content is consumed; now handle the closing tag
                  if("form".equals(tag)) {
                     this.formIndex = -1;
                     this.renderer.newLine();
                  } else if(!"a".equals(tag)) {
                     if("font".equals(tag)) {
                        this.renderer.resetFont();
                        this.renderer.endStyle();
                     } else if("select".equals(tag)) {
                        // The select is emitted once, with the options collected from its content
                        // and a width of half of maxWidth; options is then cleared for the next
                        // select.
                        if(this.pendingSelect) {
                           this.pendingSelect = false;
                           byte[] nameBytes = StringUtil.toBytes(this.selectName);
                           this.renderer.addSelect(nameBytes, nameBytes, this.multiple, false, this.formIndex, -1, (byte)0, this.options, AppController.maxWidth >> 1);
                           this.options = null;
                        }
                     } else if("option".equals(tag)) {
                        // Each closed option is recorded even if it had no text, in which case its
                        // text entry is null.
                        if(this.options == null) {
                           this.options = new Vector();
                        }

                        Object[] option = {this.optionText, StringUtil.toBytes(this.optionValue), new Boolean(this.optionSelected)};
                        this.options.addElement(option);
                        this.inOption = false;
                        this.optionValue = null;
                        this.optionText = null;
                     } else if("title".equals(tag)) {
                        this.inTitle = false;
                     } else if("style".equals(tag)) {
                        this.inStyle = false;
                     } else if("script".equals(tag)) {
                        this.inScript = false;
                     } else if(!"big".equals(tag) && !"small".equals(tag)) {
                        if(!"b".equals(tag) && !"strong".equals(tag)) {
                           if(!"i".equals(tag) && !"em".equals(tag) && !"u".equals(tag) && !"p".equals(tag) && !"div".equals(tag) && !"span".equals(tag)) {
                              if("textarea".equals(tag)) {
                                 byte[] nameBytes = StringUtil.toBytes(this.textareaName);
                                 byte[] valueBytes = StringUtil.toBytes(this.textareaValue);
                                 if(nameBytes == null) {
                                    nameBytes = new byte[0];
                                 }

                                 // The value is the last text chunk seen inside the textarea,
                                 // because addText replaces it rather than appending. A missing
                                 // name becomes an empty array, which is also used as the id.
                                 if(this.inTextarea) {
                                    this.renderer.addTextField(nameBytes, valueBytes, nameBytes, 0, 0, -1, 18, this.formIndex, -1, false, false, false);
                                 }

                                 this.inTextarea = false;
                                 this.textareaValue = null;
                                 this.textareaName = null;
                              } else if(!"h1".equals(tag) && !"h2".equals(tag) && !"h3".equals(tag) && !"h4".equals(tag) && !"h5".equals(tag) && !"h6".equals(tag)) {
                                 if("li".equals(tag)) {
                                    // Only ordered lists advance the counter; every closed item
                                    // starts a new line.
                                    if(this.orderedList) {
                                       ++this.listCounter;
                                    }

                                    this.renderer.newLine();
                                 } else if("ul".equals(tag)) {
                                    this.inList = false;
                                 } else if("ol".equals(tag)) {
                                    this.inList = false;
                                 } else if("table".equals(tag)) {
                                    this.inTable = false;
                                    this.renderer.endTable();
                                 } else if(!"tr".equals(tag) && ("td".equals(tag) || "th".equals(tag))) {
                                    if("th".equals(tag)) {
                                       this.renderer.endStyle();
                                    }

                                    this.inCell = false;
                                    this.renderer.endCell();
                                 }
                              }
                           }
                        } else {
                           this.renderer.endStyle();
                        }
                     }
                  }
               }

               // After the content, the current token must be an end token; advancing past it
               // resumes this level. The check is skipped once the document end was reached inside
               // the content.
               if(!this.finished) {
                  this.tokenizer.require(3, "", null);
                  this.tokenizer.advance();
               }
               break;
            }
            // Pending text is flushed and the end token is left current, so the calling level can
            // require and consume it.
            case 3:
               if(text != null && text.length() > 0) {
                  this.addText(text.toString());
                  text.setLength(0);
               }

               done = true;
               break;
            // Marks the document as XHTML Mobile 1.0 directly, without a doctype check.
            case 998:
               this.xhtmlMobile10 = true;
               this.tokenizer.advance();
               break;
            default: {
               String content;
               // Type 4 tokens, and type 6 tokens without a tag name, add to the pending text. A
               // type 10 token is checked for the XHTML Mobile 1.0 DTD, and any other token is
               // skipped.
               if((content = this.tokenizer.readText()) != null && content.length() > 0) {
                  if(type != 4 && (type != 6 || this.tokenizer.tagName == null)) {
                     if(type == 10) {
                        // Only XHTML Mobile 1.0 documents are rendered
                        if(!this.xhtmlMobile10) {
                           this.xhtmlMobile10 = content.indexOf("xhtml-mobile10.dtd") != -1;
                        }

                        if(!this.xhtmlMobile10) {
                           return -1;
                        }
                     }
                  } else {
                     if(text == null) {
                        text = new StringBuffer();
                     }

                     text.append(content);
                  }
               }

               this.tokenizer.advance();
               break;
            }
            }
         } catch (OutOfMemoryError e) {
            if(this.pageHost != null) {
               this.pageHost.onOutOfMemory();
            }
         }

         if(done || this.finished) {
            return 1;
         }
      }

      return 1;
   }

   /**
    * Routes a text chunk by parser state, in this order: dropped in a table outside a cell, CSS
    * inside style, the title inside title, ignored inside script, stored for an option or
    * textarea, otherwise rendered. Inside a list, the first chunk after li gets a prefix: with
    * listCounter 3, "Foo" becomes "3.Foo" in an ordered list, or the diamond marker plus "Foo" in
    * an unordered one.
    */
   private void addText(String text) {
      if(text != null && text.length() != 0) {
         if(this.inTable && !this.inCell) {
            return;
         }

         if(this.inStyle) {
            this.parseStyle(text);
            return;
         }

         if(this.inTitle) {
            this.renderer.setTitle(StringUtil.toBytes(text));
            return;
         }

         if(!this.inScript) {
            if(this.inOption) {
               this.optionText = text;
               return;
            }

            if(this.inTextarea) {
               this.textareaValue = text;
               return;
            }

            if(this.inList && this.listItemPending) {
               if(this.orderedList) {
                  text = new StringBuffer().append(this.listCounter).append(".").append(text).toString();
               } else {
                  text = new StringBuffer().append("\u25c7").append(text).toString();
               }

               this.listItemPending = false;
            }

            // Link text is held back so flushText can emit and score it as a whole.
            if(this.linkIndex != -1) {
               this.textBuffer.append(text);
            } else {
               // linkIndex is always -1 on this branch; table text is never centered.
               this.renderer.addText(text.toCharArray(), this.linkIndex, this.inTable ? 0 : this.alignment);
            }

            this.checkProgress();
         }
      }
   }

   /**
    * Emits the buffered link text under the current link and tests it as next-page text. A score
    * at or below bestScore records page.sizeMarker in nextLinkElement. For example, with scores 5,
    * then 5, then 7, the second link wins and the third is ignored.
    */
   private final void flushText() {
      if(this.textBuffer.length() > 0) {
         char[] chars = StringUtil.toCharArray(this.textBuffer);
         this.renderer.addText(chars, this.linkIndex, this.inTable ? 0 : this.alignment);
         String content;
         int score;
         if(StringUtil.isNextPageText(content = new String(chars)) && (score = StringUtil.scoreText(content)) <= this.bestScore) {
            this.bestScore = score;
            this.nextLinkElement = this.page.sizeMarker;
         }

         this.textBuffer.setLength(0);
      }
   }

   /**
    * Calls onIdle when more than 2000 ms have passed since the last paint and this is the 32nd
    * such call, or once when renderer.pendingBytes first exceeds AppController.pendingLimit.
    * tickCount advances only while the time condition holds, because of the short-circuit. A
    * cancelled loader suppresses the call.
    */
   private void checkProgress() {
      if(this.resourceLoader != null && this.resourceLoader.isCancelled()) {
         return;
      }

      if(System.currentTimeMillis() - AppController.lastPaintTime > 2000L && ++this.tickCount % 32 == 0 || this.layoutPending && this.renderer.pendingBytes > AppController.pendingLimit) {
         this.layoutPending = false;
         this.listener.onIdle();
      }
   }

   /**
    * A ucf tag forwards its type and value to formData only when a type is present; the value may
    * be null.
    */
   private void handleFormValue() {
      String type = null;
      String value = null;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("type".equals(attr)) {
            type = attrValue;
         }

         if("value".equals(attr)) {
            value = attrValue;
         }
      }

      if(type != null) {
         this.formData.addValue(type, value);
      }
   }

   /**
    * The textarea is emitted when it closes; name stays null if the attribute is missing.
    */
   private final void handleTextarea() {
      String name = null;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("name".equals(attr)) {
            name = attrValue;
         }
      }

      this.inTextarea = true;
      this.textareaName = name;
   }

   /**
    * Only http-equiv exactly "refresh" with a content attribute is recorded. For
    * "5;url=next.html", the "5;" prefix is kept and "next.html" is resolved against
    * resourceLoader.url. Without ";url=" or ";URL=", everything after the first semicolon is
    * resolved. Content without a semicolon is joined to the loader URL with ";".
    */
   private void handleMetaRefresh() {
      String httpEquiv = null;
      String content = null;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("http-equiv".equals(attr)) {
            httpEquiv = attrValue;
         } else if("content".equals(attr)) {
            content = attrValue;
         }
      }

      if("refresh".equals(httpEquiv) && content != null) {
         if(this.refreshUrls == null) {
            this.refreshUrls = new Vector();
         }

         String separator = "|";
         int semicolon;
         String target;
         if((semicolon = content.indexOf(59)) != -1) {
            int urlIndex;
            if((urlIndex = content.indexOf(";url=")) == -1) {
               urlIndex = content.indexOf(";URL=");
            }

            String url = content.substring(urlIndex >= 0 ? urlIndex + 5 : semicolon + 1, content.length());
            target = new StringBuffer().append(content.substring(0, semicolon + 1)).append(UrlUtil.resolveUrl(this.resourceLoader.url, url)).toString();
         } else {
            target = StringUtil.joinWith(content, ";", this.resourceLoader.url);
         }

         String entry = StringUtil.joinWith(httpEquiv, separator, target);
         this.refreshUrls.addElement(entry);
      }
   }

   /**
    * The last href attribute wins; a missing or empty value clears baseHref to "".
    */
   private void handleBase() {
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("href".equals(attr)) {
            this.baseHref = attrValue != null && attrValue.length() != 0 ? attrValue : "";
         }
      }
   }

   /**
    * Style 1 is the bold style that the end handling for b, strong and th closes with endStyle.
    */
   private void startBold() {
      this.renderer.startStyle(1);
   }

   /**
    * Looks up a colour for "#id" and then for the class, so a class colour overrides an id colour.
    * The second setBorder argument is 1 only when a colour was found.
    */
   private void handleHr() {
      String id = null;
      String className = null;
      int count = this.tokenizer.attrCount;
      // 65793 marks that no color came from the style rules
      int color = 65793;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("id".equals(attr)) {
            id = attrValue;
         } else if("class".equals(attr)) {
            className = attrValue;
         }
      }

      int idColor;
      if(id != null && (idColor = CssParser.findInt(new StringBuffer().append("#").append(id).toString(), this.styleRules, 1)) != -1) {
         color = idColor;
      }

      int classColor;
      if(className != null && (classColor = CssParser.findIntValue(className, this.styleRules, 1)) != -1) {
         color = classColor;
      }

      this.renderer.setBorder(1, color == 65793 ? 0 : 1, color);
   }

   /**
    * A missing value attribute leaves the option value as ""; the selected attribute counts
    * regardless of its value.
    */
   private void handleOption() {
      String value = "";
      this.inOption = true;
      boolean selected = false;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("value".equals(attr)) {
            value = attrValue;
         } else if("selected".equals(attr)) {
            selected = true;
         }
      }

      this.optionValue = value;
      this.optionSelected = selected;
   }

   /**
    * A select without attributes gets the name "emptyName". A multiple attribute without a value
    * means multiple; with a value, only "true" or "multiple" in any case do.
    */
   private void handleSelect() {
      int count = this.tokenizer.attrCount;
      this.pendingSelect = true;
      if(count <= 0) {
         this.selectName = "emptyName";
         return;
      }

      String name = "";
      boolean isMultiple = false;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         if("name".equals(attr)) {
            name = this.tokenizer.attrValue(idx);
         } else if("multiple".equals(attr)) {
            String attrValue;
            if((attrValue = this.tokenizer.attrValue(idx)) != null) {
               String lower = attrValue.toLowerCase();
               isMultiple = "true".equals(lower) || "multiple".equals(lower);
            } else {
               isMultiple = true;
            }
         }
      }

      String selectName = "";
      if(name != null) {
         selectName = name;
      }

      this.selectName = selectName;
      this.multiple = isMultiple;
   }

   /**
    * The colour falls back to the current textColor when the attribute is missing or unparsable.
    * The size maps to two pixel sizes: "5" gives 16, "3" or no size gives 8.
    */
   private void handleFont() {
      int count = this.tokenizer.attrCount;
      String colorAttr = null;
      String sizeAttr = null;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         if("color".equals(attr)) {
            colorAttr = this.tokenizer.attrValue(idx);
         }

         if("size".equals(attr)) {
            sizeAttr = this.tokenizer.attrValue(idx);
         }
      }

      int color = this.textColor;
      int parsed;
      if(StringUtil.isNotEmpty(colorAttr) && (parsed = CssParser.parseColor(colorAttr)) != -1) {
         color = parsed;
      }

      this.renderer.setTextColor(color);
      int size = 1;
      if(StringUtil.isNotEmpty(sizeAttr)) {
         size = StringUtil.parseInt(sizeAttr);
      }

      int pixelSize = size > 4 ? 16 : 8;
      this.renderer.setFontSize(pixelSize);
   }

   /**
    * Does nothing in display mode 0. The first call creates and starts the loader and registers it
    * as the resource loader's imageLoader, so resourceLoader must then be non-null; every call
    * queues the URL.
    */
   private void fetchResource(String url) {
      if(BrowserConfig.displayMode == 0) {
         return;
      }

      if(this.styleLoader == null) {
         this.styleLoader = new PageLoadTask(this.page, this.renderer);
         this.resourceLoader.imageLoader = this.styleLoader;
         this.styleLoader.start();
      }

      this.styleLoader.addItem(url);
   }

   /**
    * Closes the tokenizer, releases the renderer and drops every reference and collection; the
    * parser cannot be used afterwards.
    */
   public final void dispose() {
      if(this.tokenizer != null) {
         this.tokenizer.close();
      }

      this.baseHref = null;
      this.listener = null;
      this.pageHost = null;
      if(this.renderer != null) {
         this.renderer.release();
         this.renderer = null;
      }

      this.textareaName = null;
      this.textareaValue = null;
      this.selectName = null;
      this.tokenizer = null;
      this.formData = null;
      this.page = null;
      this.options = null;
      this.optionValue = null;
      this.optionText = null;
      this.refreshUrls = null;
      this.styleLoader = null;
      this.baseUrl = null;
      if(this.pendingText != null) {
         this.pendingText.setLength(0);
      }

      this.pendingText = null;
      if(this.textBuffer != null) {
         this.textBuffer.setLength(0);
      }

      this.textBuffer = null;
      if(this.styleRules != null) {
         this.styleRules.clear();
         this.styleRules = null;
      }

      if(this.idStack != null) {
         this.idStack.removeAllElements();
         this.idStack = null;
      }

      if(this.classNameStack != null) {
         this.classNameStack.removeAllElements();
         this.classNameStack = null;
      }

      if(this.tagStack != null) {
         this.tagStack.removeAllElements();
         this.tagStack = null;
      }

      this.borders = null;
   }

   /**
    * Only a link with rel exactly "stylesheet", type exactly "text/css" and a non-empty href is
    * loaded. The parser registers itself as the loader callback, queues the URL with the
    * "ext:css:" prefix and waits on its own monitor. The wait has no timeout, so parsing resumes
    * only when this object is notified; any exception, including interruption, is swallowed.
    */
   private void handleLink() {
      String href = null;
      String rel = null;
      String type = null;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         if("href".equals(attr)) {
            href = UrlUtil.resolveUrl(this.baseUrl, this.tokenizer.attrValue(idx));
         } else if("rel".equals(attr)) {
            rel = this.tokenizer.attrValue(idx);
         } else if("type".equals(attr)) {
            type = this.tokenizer.attrValue(idx);
         }
      }

      if("stylesheet".equals(rel) && "text/css".equals(type) && StringUtil.isNotEmpty(href)) {
         try {
            synchronized(this) {
               if(this.styleLoader == null) {
                  this.styleLoader = new PageLoadTask(this.page, this.renderer);
                  this.styleLoader.start();
               }

               if(this.styleLoader.callback == null) {
                  this.styleLoader.callback = this;
               }

               this.styleLoader.addItem(new StringBuffer().append("ext:css:").append(href).toString());
               // Wait until the loader has delivered the stylesheet
               this.wait();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Writes a multipart/form-data body using a fixed boundary and returns an empty array on
    * success or null on an IOException. Fields with an empty name or named "clientAction" are
    * skipped, and a null value is sent as "". values and files must be at least as long as names.
    */
   public static final byte[] writeMultipart(String[] names, String[] values, boolean[] files, String charset, OutputStream out) {
      try {
         for(int idx = 0; idx < names.length; ++idx) {
            String name = names[idx];
            String rawValue = values[idx];
            if(name != null && name.length() != 0) {
               String value = rawValue == null ? "" : rawValue;
               if(!"clientAction".equals(name)) {
                  // The path a file field holds is uploaded as file content
                  if(files[idx] && value != null && value.startsWith("/") && !value.endsWith("/")) {
                     if(!StringUtil.isEmpty(value)) {
                        StringBuffer header;
                        (header = new StringBuffer()).append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
                        header.append("Content-Disposition: form-data; name=\"").append(name).append("\";");
                        String fileName = value.substring(value.lastIndexOf(47) + 1, value.length());
                        header.append(" filename=\"").append(fileName).append("\"").append("\r\n");
                        if(!value.toLowerCase().endsWith(".jpg") && !value.toLowerCase().endsWith(".jpeg")) {
                           if(value.toLowerCase().endsWith(".png")) {
                              header.append("Content-Type: image/png").append("\r\n");
                           } else if(value.toLowerCase().endsWith(".gif")) {
                              header.append("Content-Type: image/gif").append("\r\n");
                           } else if(value.toLowerCase().endsWith(".bmp")) {
                              header.append("Content-Type: image/bmp").append("\r\n");
                           } else {
                              header.append("Content-Type: application/octet-stream").append("\r\n");
                           }
                        } else {
                           header.append("Content-Type: image/jpeg").append("\r\n");
                        }

                        header.append("\r\n");
                        out.write(header.toString().getBytes());
                        // The file bytes are streamed straight to out, between the part header and
                        // its trailing CRLF.
                        Dispatcher.writeFileTo(value, out);
                        out.write("\r\n".getBytes());
                     }
                  } else {
                     // Each ordinary field is built in memory and written in one call, with its
                     // value encoded in the requested charset.
                     ByteArrayOutputStream part = new ByteArrayOutputStream();
                     StringBuffer header;
                     (header = new StringBuffer()).append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
                     header.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
                     header.append("\r\n\r\n");
                     part.write(header.toString().getBytes());
                     part.write(StringUtil.encodeValue(value, charset));
                     part.write("\r\n".getBytes());
                     out.write(part.toByteArray());
                  }
               }
            }
         }

         // The closing delimiter is the boundary wrapped in "--" on both sides.
         out.write("--".getBytes());
         out.write("----------izQ290kHh6g3Yn2IeyJCoc".getBytes());
         out.write("--\r\n".getBytes());
      } catch (IOException e) {
         return null;
      }

      return new byte[0];
   }

   /**
    * Resolves the block's colour, size, alignment, background and borders. Sources are tried in
    * order: inline style, tag#id, #id, tag.firstClass, the class lookups, contextual rules for
    * #id, .class and the tag, then the plain tag; each property keeps the first value found. It
    * then renders the content and restores the saved values. An align="center" attribute centers
    * the block directly.
    */
   private void handleBlock(String tag) throws IOException {
      String className = null;
      String style = null;
      String id = null;
      int savedAlignment = this.alignment;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("style".equals(attr)) {
            style = attrValue;
         } else if("class".equals(attr)) {
            className = attrValue;
         } else if("id".equals(attr)) {
            id = attrValue;
         } else if("align".equals(attr) && "center".equals(attrValue)) {
            this.alignment = 1;
         }
      }

      // Each block starts with nothing resolved, so nothing is inherited through the flags from an
      // enclosing block.
      this.backgroundFlags = 0;
      this.styleFlags = 0;
      int savedTextColor = this.textColor;
      int savedFontSize = this.fontSize;
      int savedBackground = this.backgroundColor;
      this.borders[0][0] = -1;
      this.borders[0][1] = -1;
      this.borders[0][2] = -1;
      this.borders[1][0] = -1;
      this.borders[1][1] = -1;
      this.borders[1][2] = -1;
      // h1 and h2 use size 16, h3 and h4 use 0, h5 and h6 use 8; any heading passes 1 to
      // setBlockStyle.
      int heading = 0;
      if(!"h1".equals(tag) && !"h2".equals(tag)) {
         if(!"h3".equals(tag) && !"h4".equals(tag)) {
            if("h5".equals(tag) || "h6".equals(tag)) {
               this.fontSize = 8;
               heading = 1;
            }
         } else {
            this.fontSize = 0;
            heading = 1;
         }
      } else {
         this.fontSize = 16;
         heading = 1;
      }

      // Inside tables, alignment is marked resolved so that style rules never center table
      // content.
      if(this.inTable) {
         this.styleFlags |= 4;
      }

      if(style != null) {
         CssParser parser = new CssParser();
         try {
            Hashtable declarations = parser.parseDeclarations(style);
            this.applyStyleMap(declarations);
            this.applyBackgroundStyle(declarations);
         } catch (Exception e) {
         }
      }

      if(id != null) {
         if(!StringUtil.hasFlag(this.styleFlags, 1)) {
            this.applySelectorStyle(new StringBuffer().append(tag).append("#").append(id).toString());
         }

         if(!StringUtil.hasFlag(this.backgroundFlags, 1)) {
            this.applyBorderStyle(new StringBuffer().append(tag).append("#").append(id).toString());
         }
      }

      if(id != null) {
         if(!StringUtil.hasFlag(this.styleFlags, 1)) {
            this.applyIdStyle(id);
         }

         if(!StringUtil.hasFlag(this.backgroundFlags, 1)) {
            this.applyBorderStyle(new StringBuffer().append("#").append(id).toString());
         }
      }

      if(className != null) {
         String firstClass;
         if(className.indexOf(32) == -1) {
            firstClass = className;
         } else {
            // Selectors combined with the tag use only the first of several space-separated class
            // names.
            firstClass = StringUtil.split(className, " ")[0];
         }

         if(!StringUtil.hasFlag(this.styleFlags, 1)) {
            this.applySelectorStyle(new StringBuffer().append(tag).append(".").append(firstClass).toString());
         }

         if(!StringUtil.hasFlag(this.backgroundFlags, 1)) {
            this.applyBorderStyle(new StringBuffer().append(tag).append(".").append(firstClass).toString());
         }
      }

      if(className != null) {
         if(!StringUtil.hasFlag(this.styleFlags, 1)) {
            this.applyClassStyle(className);
         }

         if(!StringUtil.hasFlag(this.backgroundFlags, 1)) {
            this.applyClassBorders(className);
         }
      }

      // Contextual matching with the ancestor stacks runs only while some style or background
      // property is still unresolved.
      if(id != null && (!StringUtil.hasFlag(this.styleFlags, 1) || !StringUtil.hasFlag(this.backgroundFlags, 1))) {
         Hashtable rules = CssParser.matchRules(new StringBuffer().append("#").append(id).toString(), this.idStack, this.classNameStack, this.tagStack, this.styleRules);
         this.applyStyleMap(rules);
         this.applyBackgroundStyle(rules);
      }

      if(className != null && (!StringUtil.hasFlag(this.styleFlags, 1) || !StringUtil.hasFlag(this.backgroundFlags, 1))) {
         Hashtable rules = CssParser.matchRules(new StringBuffer().append(".").append(className).toString(), this.idStack, this.classNameStack, this.tagStack, this.styleRules);
         this.applyStyleMap(rules);
         this.applyBackgroundStyle(rules);
      }

      if(!StringUtil.hasFlag(this.styleFlags, 1) || !StringUtil.hasFlag(this.backgroundFlags, 1)) {
         Hashtable rules = CssParser.matchRules(tag, this.idStack, this.classNameStack, this.tagStack, this.styleRules);
         this.applyStyleMap(rules);
         this.applyBackgroundStyle(rules);
      }

      if(!StringUtil.hasFlag(this.styleFlags, 1)) {
         this.applySelectorStyle(tag);
      }

      if(!StringUtil.hasFlag(this.backgroundFlags, 1)) {
         this.applyBorderStyle(tag);
      }

      // The block is pushed after its own rules are matched, so it serves as ancestor context only
      // for its content.
      this.pushStyle(tag, id, className);
      // Row 1 is copied now because nested blocks reset the shared borders array while the content
      // is processed.
      int[] closingBorder = {this.borders[1][0], this.borders[1][1], this.borders[1][2]};
      // A border is drawn only when its first two values are set.
      if(this.borders[0][0] != -1 && this.borders[0][1] != -1) {
         this.renderer.setBorder(this.borders[0][0], this.borders[0][1], this.borders[0][2]);
      }

      if(this.fontSize != -1) {
         this.renderer.setBlockStyle(heading, this.fontSize);
      }

      if(this.textColor != -1) {
         this.renderer.setTextColor(this.textColor);
      }

      this.renderer.beginBlock(true, false);
      if(this.backgroundColor != -1) {
         // A resolved background of 0 is passed as 1; with no background, the renderer's default
         // colour is used.
         this.renderer.setBackgroundColor(this.backgroundColor == 0 ? this.backgroundColor + 1 : this.backgroundColor, true);
      } else {
         this.renderer.setBackgroundColor(this.renderer.defaultBgColor, true);
      }

      // Everything below runs after the content and its nested elements have been processed.
      this.processNext();
      if(savedTextColor != -1) {
         this.renderer.setTextColor(savedTextColor);
      }

      if(savedFontSize != -1) {
         this.renderer.endStyle();
      }

      this.textColor = savedTextColor;
      this.fontSize = savedFontSize;
      this.alignment = savedAlignment;
      this.backgroundColor = savedBackground;
      this.renderer.endBlock(true);
      if(closingBorder[0] != -1 && closingBorder[1] != -1) {
         this.renderer.setBorder(closingBorder[0], closingBorder[1], closingBorder[2]);
      }

      this.popStyle();
   }

   /**
    * Inline counterpart of handleBlock that resolves only colour, size and alignment, and draws no
    * background or borders. Inline style is parsed only if it mentions color, font-size or
    * text-align. Values are restored after the content, and for "a" the buffered link text is
    * emitted first so it keeps its link index.
    */
   private void handleInline(String tag) throws IOException {
      String id = null;
      String className = null;
      String style = null;
      int count = this.tokenizer.attrCount;

      for(int idx = 0; idx < count; ++idx) {
         String attr = this.tokenizer.attrName(idx);
         String attrValue = this.tokenizer.attrValue(idx);
         if("style".equals(attr)) {
            style = attrValue;
         } else if("class".equals(attr)) {
            className = attrValue;
         } else if("id".equals(attr)) {
            id = attrValue;
         }
      }

      int savedAlignment = this.alignment;
      int savedTextColor = this.textColor;
      int savedFontSize = this.fontSize;
      // Only styleFlags is reset here; backgroundFlags keeps whatever the last block left.
      this.styleFlags = 0;
      if(this.inTable) {
         this.styleFlags |= 4;
      }

      if(style != null && (style.indexOf("color") != -1 || style.indexOf("font-size") != -1 || style.indexOf("text-align") != -1)) {
         CssParser parser = new CssParser();
         try {
            this.applyStyleMap(parser.parseDeclarations(style));
         } catch (Exception e) {
         }
      }

      if(id != null && !StringUtil.hasFlag(this.styleFlags, 1)) {
         this.applyIdStyle(id);
      }

      if(className != null && !StringUtil.hasFlag(this.styleFlags, 1)) {
         this.applyClassStyle(className);
      }

      if(!StringUtil.hasFlag(this.styleFlags, 1)) {
         if(id != null) {
            this.applyStyleMap(CssParser.matchRules(new StringBuffer().append("#").append(id).toString(), this.idStack, this.classNameStack, this.tagStack, this.styleRules));
         }

         if(className != null && !StringUtil.hasFlag(this.styleFlags, 1)) {
            this.applyStyleMap(CssParser.matchRules(new StringBuffer().append(".").append(className).toString(), this.idStack, this.classNameStack, this.tagStack, this.styleRules));
         }

         if(!StringUtil.hasFlag(this.styleFlags, 1)) {
            this.applyStyleMap(CssParser.matchRules(tag, this.idStack, this.classNameStack, this.tagStack, this.styleRules));
         }
      }

      if(!StringUtil.hasFlag(this.styleFlags, 1)) {
         this.applySelectorStyle(tag);
      }

      this.pushStyle(tag, id, className);
      if(this.fontSize != -1) {
         this.renderer.setFontSize(this.fontSize);
      }

      if(this.textColor != -1) {
         this.renderer.setTextColor(this.textColor);
      }

      this.processNext();
      if("a".equals(tag) && this.linkIndex != -1) {
         this.flushText();
         this.linkIndex = -1;
      }

      this.alignment = savedAlignment;
      this.textColor = savedTextColor;
      this.fontSize = savedFontSize;
      if(savedTextColor != -1) {
         this.renderer.setTextColor(savedTextColor);
      }

      if(savedFontSize != -1) {
         this.renderer.endStyle();
      }

      this.popStyle();
   }

   /**
    * Merges the CSS into styleRules, creating the table on first use. Parse errors are swallowed,
    * so rules added before the error remain.
    */
   public final void parseStyle(String css) {
      if(this.styleRules == null) {
         this.styleRules = new Hashtable(60);
      }

      CssParser parser = new CssParser();
      parser.styles = this.styleRules;

      try {
         parser.parseInto(css);
      } catch (Exception e) {
      }
   }

   /**
    * Each stack is popped only if non-empty, so an unbalanced pop leaves the others unaffected.
    */
   private void popStyle() {
      if(!this.tagStack.empty()) {
         this.tagStack.pop();
      }

      if(!this.classNameStack.empty()) {
         this.classNameStack.pop();
      }

      if(!this.idStack.empty()) {
         this.idStack.pop();
      }
   }

   /**
    * Placeholders stand in for a missing id or class, so all three stacks always grow together and
    * their entries stay aligned.
    */
   private void pushStyle(String tag, String id, String className) {
      this.idStack.push(id == null ? "default-id" : new StringBuffer().append("#").append(id).toString());
      this.classNameStack.push(className == null ? "default-class" : new StringBuffer().append(".").append(className).toString());
      this.tagStack.push(tag);
   }

   /**
    * Same property lookups as applySelectorStyle, but through CssParser's class-name lookups: 1
    * gives the colour, 4 the text alignment and 5 the font size.
    */
   private void applyClassStyle(String className) {
      if(className == null) {
         return;
      }

      int color;
      if(!StringUtil.hasFlag(this.styleFlags, 2) && (color = CssParser.findIntValue(className, this.styleRules, 1)) != -1) {
         this.textColor = color;
         this.styleFlags |= 2;
      }

      if(!StringUtil.hasFlag(this.styleFlags, 4)) {
         if("center".equals(CssParser.findObjectValue(className, this.styleRules, 4))) {
            this.alignment = 1;
            this.styleFlags |= 4;
         }
      }

      int size;
      if(!StringUtil.hasFlag(this.styleFlags, 8) && (size = CssParser.findIntValue(className, this.styleRules, 5)) != -1) {
         this.fontSize = size;
         this.styleFlags |= 8;
      }

      // Bit 1 marks that color, alignment and font size are all resolved
      if(StringUtil.hasFlag(this.styleFlags, 2) && StringUtil.hasFlag(this.styleFlags, 4) && StringUtil.hasFlag(this.styleFlags, 8)) {
         this.styleFlags |= 1;
      }
   }

   private void applyIdStyle(String id) {
      this.applySelectorStyle(new StringBuffer().append("#").append(id).toString());
   }

   /**
    * Takes colour (1), alignment (4) and font size (5) from rules for this exact selector, each
    * only if not already resolved. Only "center" changes the alignment.
    */
   private void applySelectorStyle(String selector) {
      if(selector == null) {
         return;
      }

      int color;
      if(!StringUtil.hasFlag(this.styleFlags, 2) && (color = CssParser.findInt(selector, this.styleRules, 1)) != -1) {
         this.textColor = color;
         this.styleFlags |= 2;
      }

      if(!StringUtil.hasFlag(this.styleFlags, 4) && "center".equals(CssParser.findObject(selector, this.styleRules, 4))) {
         this.alignment = 1;
         this.styleFlags |= 4;
      }

      int size;
      if(!StringUtil.hasFlag(this.styleFlags, 8) && (size = CssParser.findInt(selector, this.styleRules, 5)) != -1) {
         this.fontSize = size;
         this.styleFlags |= 8;
      }

      // 14 is bits 2, 4 and 8, so bit 1 is set once all three properties are resolved.
      if((this.styleFlags & 14) == 14) {
         this.styleFlags |= 1;
      }
   }

   /**
    * Reads the "color", "text-align" and "font-size" declarations from a parsed map, each only if
    * not already resolved; the alignment value is read from its CssValue text.
    */
   private void applyStyleMap(Hashtable styles) {
      if(styles == null) {
         return;
      }

      int color;
      if(!StringUtil.hasFlag(this.styleFlags, 2) && (color = CssParser.parseColorObject(styles.get("color"))) != -1) {
         this.textColor = color;
         this.styleFlags |= 2;
      }

      Object align;
      if(!StringUtil.hasFlag(this.styleFlags, 4) && "center".equals((align = styles.get("text-align")) != null ? ((CssValue)align).text : null)) {
         this.alignment = 1;
         this.styleFlags |= 4;
      }

      int size;
      if(!StringUtil.hasFlag(this.styleFlags, 8) && (size = CssParser.parseFontSize(styles.get("font-size"))) != -1) {
         this.fontSize = size;
         this.styleFlags |= 8;
      }

      if((this.styleFlags & 14) == 14) {
         this.styleFlags |= 1;
      }
   }

   /**
    * Reads the background and border declarations from a parsed map. Within one map, "background"
    * overrides "background-color", because both are read inside the same unresolved check.
    */
   private void applyBackgroundStyle(Hashtable styles) {
      if(styles == null) {
         return;
      }

      if(!StringUtil.hasFlag(this.backgroundFlags, 2)) {
         int color;
         if((color = CssParser.parseColorObject(styles.get("background-color"))) != -1) {
            this.backgroundColor = color;
            this.backgroundFlags |= 2;
         }

         int background;
         if((background = CssParser.parseColorObject(styles.get("background"))) != -1) {
            this.backgroundColor = background;
            this.backgroundFlags |= 2;
         }
      }

      int[][] parsed;
      if((parsed = CssParser.parseBorders(styles)) != null) {
         // Each border value has its own flag bit, starting at 4
         int bit = 4;

         for(int row = 0; row < parsed.length; ++row) {
            for(int col = 0; col < parsed[row].length; ++col) {
               if(!StringUtil.hasFlag(this.backgroundFlags, bit) && parsed[row][col] != -1) {
                  this.borders[row][col] = parsed[row][col];
                  this.backgroundFlags |= bit;
               }

               bit <<= 1;
            }
         }
      }

      if((this.backgroundFlags & 254) == 254) {
         this.backgroundFlags |= 1;
      }
   }

   /**
    * Takes the background colour (property 2) and the border array (property 3) from rules for
    * this exact selector, filling only values not yet resolved.
    */
   private void applyBorderStyle(String selector) {
      int color;
      if(!StringUtil.hasFlag(this.backgroundFlags, 2) && (color = CssParser.findInt(selector, this.styleRules, 2)) != -1) {
         this.backgroundColor = color;
         this.backgroundFlags |= 2;
      }

      int[][] parsed;
      if((parsed = (int[][])CssParser.findObject(selector, this.styleRules, 3)) != null) {
         int bit = 4;

         for(int row = 0; row < parsed.length; ++row) {
            for(int col = 0; col < parsed[row].length; ++col) {
               if(parsed[row][col] != -1) {
                  if(!StringUtil.hasFlag(this.backgroundFlags, bit)) {
                     this.borders[row][col] = parsed[row][col];
                     this.backgroundFlags |= bit;
                  }
               }

               bit <<= 1;
            }
         }
      }

      if((this.backgroundFlags & 254) == 254) {
         this.backgroundFlags |= 1;
      }
   }

   /**
    * Same as applyBorderStyle, but uses the class-name lookups for the background colour and
    * borders.
    */
   private void applyClassBorders(String className) {
      int color;
      if(!StringUtil.hasFlag(this.backgroundFlags, 2) && (color = CssParser.findIntValue(className, this.styleRules, 2)) != -1) {
         this.backgroundColor = color;
         this.backgroundFlags |= 2;
      }

      int[][] parsed;
      if((parsed = (int[][])CssParser.findObjectValue(className, this.styleRules, 3)) != null) {
         int bit = 4;

         for(int row = 0; row < parsed.length; ++row) {
            for(int col = 0; col < parsed[row].length; ++col) {
               if(!StringUtil.hasFlag(this.backgroundFlags, bit) && parsed[row][col] != -1) {
                  this.borders[row][col] = parsed[row][col];
                  this.backgroundFlags |= bit;
               }

               bit <<= 1;
            }
         }
      }

      if((this.backgroundFlags & 254) == 254) {
         this.backgroundFlags |= 1;
      }
   }
}
