/*
 * Holds one loaded page: its header fields, a tree of child elements, the selectable entries and a
 * cache of images. The header comes from load, and each form field reads its own record through
 * FormField.load. The paint methods draw the children that meet a given rectangle. dispatchAction
 * and tryActivate move the selection between entries, and forwardKey passes input to the one that
 * is active. writeState, writeCredentials and writeImageIds write the results back to streams, and
 * readImages fills the image cache that attachSprite and findSprite build. Several parts share
 * state: activeEntry, the selection outline, the entries vector and the static FormField.focused.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import evdenix.EvdeNix;

/**
 * Top-level children flagged 0x80 are containers whose own children are scanned for form fields.
 * Those flagged 4 are groups that can be drawn by paintFrame or hit by dispatchAction.
 */
public final class Page extends ChildList {
    
    /**
     * Both values are read as shorts by load, so each lies in the signed 16-bit range.
     */
    public int contentWidth,
            contentHeight;
    
    /**
     * account is split at its first '@' by writeCredentials, so it must contain one before that
     * method runs.
     */
    public String url, account, title;
    
    /**
     * Both start at -1 in the constructor. load overwrites size with the first int of the page
     * record.
     */
    public int pageIndex,
            size;
    /**
     * Set from bit 0 of the flags byte read by load. Bit 1 of the same byte sets readOnly.
     */
    public boolean hasFeed;
    
    /**
     * Of these tables only linkTable is read here. openLink looks up a field's link by its id in
     * it, and uses the field label instead when the table is null.
     */
    public TileLayer columns, linkTable,
            feedLinks;
    
    /**
     * Selectable handlers in the order they registered. The vector is created lazily by addEntry.
     * setEntryActive, clearGroupExcept and hasActiveGroupMember index it without a null check, so
     * at least one entry must have been added before they run.
     */
    public Vector entries;
    
    /**
     * The entry that has the selection, or null when nothing is selected. Only tryActivate and
     * deselectEntry change it, apart from destroy.
     */
    public SelectionHandler activeEntry;
    /**
     * Receives the rectangle of each focused entry through addObstacle. It is cleared whenever the
     * selection changes.
     */
    public ShadowEdges selection;
    public ObjectState owner;
    public boolean readOnly;
    /**
     * One HitResult per image id. findSprite creates the vector on first use, and attachSprite,
     * readImages and releaseImages work on it. destroy resets every entry and drops the vector.
     */
    private Vector sprites;
    
    /**
     * A rectangular form control that registers itself with its page as a selectable entry. The
     * type byte picks both how it paints and how it reacts to input. value holds either text or a
     * leading '1'/'0' for checkbox and radio state. dirty marks the fields that writeState will
     * send.
     */
    public static class FormField extends Rect implements SelectionHandler {
        /**
         * Set from GraphicsUtil.nextId in init and replaced by the stream in load.
         * clearGroupExcept treats ids that share their upper 16 bits as one radio group.
         */
        public int id;
        /**
         * Types 0, 1, 2, 13 and 15 are edited as text, and 1 is painted masked. 3 toggles like a
         * checkbox, 4 acts as a radio and 9 is a dropdown over options. 5, 7 and 8 send a request,
         * and 14 follows a link.
         */
        public byte type;
        public String value;
        public String label;
        
        /**
         * Set when the user changes the value, when a submit fires, or when a dropdown is loaded
         * with flags equal to 1. shouldSave reports it.
         */
        public boolean dirty;
        
        public Page owner;
        /**
         * An optional validator that setValue consults before accepting new text. For type 14 a
         * non-null action makes acceptsInput only repaint and skip openLink.
         */
        public Actions.Action action;
        /**
         * An index into options that paintDropdown reads directly, so it must stay within the
         * array bounds.
         */
        public short selectedIndex;
        public String[] options;
        /**
         * For dropdowns it is read from the stream. The value 1 marks the field dirty on load, and
         * it makes every later selection change send a request at once.
         */
        public byte flags;
        /**
         * Shared by all fields. setSelectedIndex sets it only around its immediate request, so
         * that other dropdowns with the same id are left out of that request's writeState.
         */
        private static FormField focused;
        
        
        /**
         * Builds a field that is not registered with any page, so owner stays null until it is
         * set.
         */
        public FormField() {
            action = null;
            selectedIndex = 0;
            options = null;
            flags = 0;
            // Every constructor sets 0x40 and 0x20. Bit 0x40 is the one that clearGroupExcept,
            // hasActiveGroupMember and writeCredentials test before treating an entry as a
            // FormField.
            addFlags( 0x40 | 0x20 );
        }

        
        /**
         * Registers with the page and sets the owner, but leaves the geometry, type and value
         * unset. Callers must fill these in before the field is painted.
         */
        public FormField( Page page ) {
            action = null;
            selectedIndex = 0;
            options = null;
            flags = 0;
            page.addEntry( this );
            addFlags( 0x40 | 0x20 );
            owner = page;
        }

        
        /**
         * The int arguments are cast to short, so values outside the 16-bit range wrap before init
         * stores them.
         */
        public FormField( Page page, int x, int y, int width, int height,
                byte type, String value, String label ) {
            action = null;
            selectedIndex = 0;
            options = null;
            flags = 0;
            init( page, (short)x, (short)y, (short)width, (short)height, type, value,
                    label );
        }

        
        /**
         * Creates a dropdown (type 9) with an empty value and label. options is assigned after
         * init, and selectedIndex 0 shows the first option, so the array must not be empty.
         */
        public FormField( Page page, int x, int y, int width, int height,
                String[] options_param ) {
            action = null;
            selectedIndex = 0;
            options = null;
            flags = 0;
            init( page, (short)x, (short)y, (short)width, (short)height, (byte)9, "",
                    "" );
            options = options_param;
        }

                
        /**
         * Registers the field with the page, then stores the geometry, type, value and label. Each
         * call also draws a fresh id, which a later load replaces.
         */
        public final void init( Page page, short x, short y, short width,
                short height, byte type, String value, String label ) {
            page.addEntry( this );
            owner = page;
            setX( x );
            setY( y );
            setWidth( width );
            setHeight( height );
            this.type = type;
            this.value = value;
            addFlags( 0x40 | 0x20 );
            this.label = label;
            id = GraphicsUtil.nextId();
        }

        
        /**
         * Chooses a painter from the type. Types not listed, such as 8, draw nothing even though
         * acceptsInput still handles them.
         */
        public final void dispatch( ScaledGraphics g ) {
            switch ( type ) {
            case 2:
            case 0:
            case 1:
            case 13:
            case 15:
                paintBox( g, value );
                break;
            case 4:
                paintRadio( g );
                break;
            case 9:
                paintDropdown( g );
                break;
            case 3:
                paintCheckbox( g );
                break;
            case 5:
            case 6:
            case 7:
            case 14:
                paintButton( g );
                break;
            default:
                break;
            }
        }

        
        /**
         * Paints the box with the text of the selected option, then a beveled square holding a
         * downward triangle at the right edge.
         */
        public final void paintDropdown( ScaledGraphics g ) {
            final short x = getX();
            final int y = getY();
            final short w = getWidth();
            final int h = getHeight();
            
            paintBox( g, options[selectedIndex] );
            
            // square arrow button at the right edge of the box
            final int box = h - 4;
            final int bx = y + 3;
            final int by = x + w - box - 1;
            GraphicsUtil.drawBevel( g, by, bx, box, box, 2 );
            g.setColor( 3106172 );
            // The three points are at mid-3, mid+3 and mid-3, where mid is the square's top plus
            // box/2. The middle point is lowest, so the triangle points down.
            g.fillTriangle( by + 3, bx + box / 2 - 3,
                    by + box / 2, bx + box / 2 + 3, by + box - 3, bx + box / 2 - 3 );
        }
        
        // draw the field frame and its text, masked for password fields
        private void paintBox( ScaledGraphics g, String text ) {
            GraphicsUtil.drawFrame( g, getX(), getY(), getWidth(), getHeight() );
            // With no text only the frame is drawn, and the font and colour setup is skipped.
            if ( text.length() == 0 ) {
                return;
            }
            g.setColor( 0 );
            g.setFont( AppState.getInstance().getFont( 0 ) );
            String data = text;
            // Each character becomes '*', so the length is kept. For example, "abc" is painted as
            // "***".
            if ( type == 1 ) {
                data = new String();
                for ( int i = 0; i < text.length(); i++ ) {
                    data += '*';
                }
            }
            paintText( g, data );
        }

        
        // draw checkbox - framed rect, filled when checked
        private void paintCheckbox( ScaledGraphics g ) {
            final short x = getX();
            final short y = getY();
            final short w = getWidth();
            final short h = getHeight();
            // The value must hold at least one character, since its first character decides the
            // checked state below.
            g.setColor( 0 );
            g.drawRect( x, y, w,
                    h );
            // Light lines along the inner bottom and right edges give the box an inset look before
            // the fill.
            g.setColor( 0xAFAFAF );
            g.drawLine( x + 1, y + h - 1, x + w - 1,
                    y + h - 1 );
            g.drawLine( x + w - 1, y + 1, x + w - 1,
                    y + h - 1 );
            g.setColor( 0xEAEAF5 );
            g.fillRect( x + 2, y + 2, w - 4,
                    h - 4 );
            // When checked, a second fill is drawn three pixels inside each edge, so w=12 gives a
            // 6-pixel square.
            if ( value.charAt( 0 ) == '1' ) {
                g.setColor( 0x2F657C );
                g.fillRect( x + 3, y + 3, w - 6,
                        h - 6 );
            }
        }
        
        // draw radio - filled circle, with an inner dot when selected
        private void paintRadio( ScaledGraphics g ) {
            final short x = getX();
            final short y = getY();
            final short w = getWidth();
            final short h = getHeight();
            g.setColor( 0xB0B0FF );
            // The smaller side is used so the circle fits the box. For example, a 14x20 box gives
            // a 14-pixel circle.
            short diameter = w < h ? w : h;
            g.fillArc( x, y, diameter,
                    diameter, 0, 360 );
            g.setColor( 0x808088 );
            g.drawArc( x + 1, y + 1, diameter - 1,
                    diameter - 1, 0, 360 );
            if ( value.charAt( 0 ) == '1' ) {
                g.setColor( 0x2F657C );
                // The selected dot is inset 4 pixels on every side, so it is 8 pixels narrower
                // than the circle.
                g.fillArc( x + 4, y + 4, diameter - 8,
                        diameter - 8, 0, 360 );
            }
        }
        
        // paint button - beveled frame and label
        private void paintButton( ScaledGraphics g ) {
            final short x = getX();
            final short y = getY();
            final short w = getWidth();
            final short h = getHeight();
            g.setColor( 0xEAEAF5 );
            // Light lines on the top and left and dark lines on the bottom and right, the dark
            // ones two pixels thick, make the button look raised.
            g.drawLine( x, y, x + w, y );
            g.drawLine( x, y, x, y + h );
            g.setColor( 0x6F6F6F );
            g.drawLine( x, y + h, x + w, y + h );
            g.drawLine( x + w, y, x + w, y + h );
            g.drawLine( x + 1, y + h - 1, x + w - 1,
                    y + h - 1 );
            g.drawLine( x + w - 1, y + 1, x + w - 1,
                    y + h - 1 );
            g.setColor( 0xCACACA );
            g.fillRect( x + 2, y + 2, w - 3,
                    h - 3 );
            g.setColor( 0 );
            g.setFont( AppState.getInstance().getFont( 0 ) );
            paintText( g, value );
        }
        
        // align text within box
        private void paintText( ScaledGraphics g, String data ) {
            short x = getX();
            int y = getY();
            short w = getWidth();
            short h = getHeight();
            int cX = g.getClipX();
            int cY = g.getClipY();
            int cW = g.getClipWidth();
            int cH = g.getClipHeight();
            // Example: a field at x=10 with w=50 under a clip at x=0 with width 40 gives clipX=10,
            // a right edge of min(60,40)=40 and clipW=30.
            int clipX = x > cX ? x : cX;
            int clipY = y > cY ? y : cY;
            int clipW = ( x + w < cX + cW ) ? x + w :
                    cX + cW;
            clipW -= clipX;
            int clipH = ( y + h < cY + cH ) ? y + h :
                    cY + cH;
            clipH -= clipY;
            final Font f = AppState.getInstance().getFont( 0 );
            g.setClip( clipX, clipY, clipW,
                    clipH );
            // Centres one line vertically. For y=100, h=20 and a 12-pixel font the result is
            // 100+4-1=103.
            int baseline = y + ( h - f.getHeight() ) / 2 - 1;
            short delta = 4;
            // A zoomed graphics object gets a single drawText call with the string width and
            // baseline offset, with no wrapping or tail scrolling.
            if ( g.isZoomed() ) {
                GraphicsUtil.drawText( g, data, x + delta,
                        baseline, f.stringWidth( data ), f.getBaselinePosition() );
            } else {
                final int height = f.getHeight();
                // A field taller than two lines wraps the text to its width and draws the lines
                // downward one font height apart. Lines below the field are hidden by the clip set
                // above.
                if ( h > 2 * height ) {
                    Vector lines = GraphicsUtil.wrapText( data, f, w,
                            true );
                    int j = 0;
                    while ( j < lines.size() && y <= y + h ) {
                        g.drawString( (String)lines.elementAt( j ), x + delta, y,
                                Graphics.TOP | Graphics.LEFT );
                        j++;
                        y += height;
                    }
                } else {
                    String text = data;
                    // while editing a long value, show its tail
                    if ( AppState.getInstance().currentScreen.page.activeEntry == this &&
                            isEditable() && !fitsText() ) {
                        // The index returned by clipIndex for the width less 10 is where the
                        // painted text starts, so the end of the value stays visible next to the
                        // cursor.
                        short first = GraphicsUtil.clipIndex( data, f, w - 2 * 5 );
                        if ( first > 0 ) {
                            text = text.substring( first,
                                    text.length() );
                        }
                    }
                    g.drawString( text, x + delta, baseline, Graphics.TOP | Graphics.LEFT );
                }
            }
            // Restores the caller's clip from the values saved on entry.
            g.setClip( cX, cY, cW, cH );
        }
        
        /**
         * Reads in this order: one ignored int, the id, the type byte, four shorts of geometry,
         * then either the value or the option data. A field already typed 9, as set by the
         * dropdown constructor, reads no type byte, so the layout depends on how the field was
         * built.
         */
        public final void load( DataInputStream dis ) throws EOFException,
                IOException {
            dis.readInt();
            id = dis.readInt();
            if ( type != 9 ) {
                type = dis.readByte();
            }
            setX( dis.readShort() );
            setY( dis.readShort() );
            setWidth( dis.readShort() );
            setHeight( dis.readShort() );
            if ( type != 9 ) {
                value = dis.readUTF();
            } else {
                // A dropdown record holds a short count, that many UTF strings, a short selected
                // index and a flags byte.
                final short n = dis.readShort();
                options = new String[n];
                for ( int i = 0; i < n; i++ ) {
                    options[i] = dis.readUTF();
                }
                selectedIndex = dis.readShort();
                
                flags = dis.readByte();
                // Flags equal to 1 mark the field dirty at once, so its first writeState already
                // includes it.
                if ( flags == 1 ) {
                    dirty = true;
                }
            }
        }
        
        /**
         * Returns false when the point lies outside the field. Otherwise it acts on the type. The
         * return value tells the caller whether the input counted as handled.
         */
        public final boolean acceptsInput( int x, int y,
                boolean fire, int tab ) {
            final EvdeNix tk = EvdeNix.instance();
            final AppState app = AppState.getInstance();
            if ( !GraphicsUtil.contains( getX(), getY(), getWidth(), getHeight(),
                    x, y ) ) {
                return false;
            }
            switch ( type ) {
            case 13:
                value = "";
                // a cleared field is then edited like the text fields below
            case 2:
            case 1:
            case 0:
            case 15:
                ObjectState scene = app.currentScreen;
                // Scrolls so the field is visible with a margin of 5. For example, scrollX=100 and
                // x=80 slide direction 2 by 25, and a field past the right edge slides direction 3
                // by x-scrollX-5. Only upward vertical scrolling is done here.
                if ( getX() <= scene.scrollX ) {
                    app.cursor.slideBy( (byte)2, scene.scrollX -
                            getX() + 5 );
                } else if ( getX() + getWidth() >
                        scene.scrollX + scene.getInnerWidth() ) {
                    app.cursor.slideBy( (byte)3, getX() -
                            scene.scrollX - 5 );
                }
                if ( getY() <= scene.scrollY ) {
                    app.cursor.slideBy( (byte)0, scene.scrollY -
                            getY() + 5 );
                }
                // A fire press opens the toolkit's line editor. Otherwise an inline
                // TextInputScreen is placed at the field's on-screen position, but only when no
                // editor is open yet.
                if ( fire ) {
                    GraphicsUtil.showScreen( tk.getLineEdit( this ) );
                } else if ( app.editor == null ) {
                    // The width is capped at the inner width less 5, and the height is at least
                    // one font line.
                    TextInputScreen min = new TextInputScreen( getX() - scene.
                            scrollX, getY() - scene.scrollY,
                            Math.min( getWidth(), scene.getInnerWidth() -
                            ( 5 ) ),
                            Math.max( app.getFont( 0 ).getHeight(), getHeight() + 1 ),
                            (byte)2, value, -1 );
                    min.currentSource = this;
                    if ( type == 15 ) {
                        // Only type 15 gets the auto-complete list from the toolkit.
                        min.autoList = tk.getAutoUrl();
                    }
                    app.setActiveScreen( min );
                    GraphicsUtil.repaint();
                }
                GraphicsUtil.selectItem( this );
                return true;
            case 3:
                // Toggles the first character between '0' and '1' and repaints only the field's
                // area.
                value = value.charAt( 0 ) == '0' ? "1" : "0";
                app.currentScreen.renderArea( getX(), getY(), getWidth(),
                        getHeight() );
                // hasActiveGroupMember is true only when an entry with the same id lacks flag
                // 0x40. When no such entry exists the change is marked dirty and reported as
                // handled.
                if ( !owner.hasActiveGroupMember( id ) ) {
                    dirty = true;
                    return true;
                }
                return false;
            case 4:
                // A radio can only go from off to on. Turning it on sets every other field in its
                // id group to "0". Touching one that is already on just repaints it.
                if ( value.charAt( 0 ) == '0' ) {
                    value = "1";
                    owner.clearGroupExcept( id );
                    app.currentScreen.renderArea( getX(), getY(), getWidth(),
                            getHeight() );
                    if ( !owner.hasActiveGroupMember( id ) ) {
                        dirty = true;
                        return true;
                    }
                    return false;
                }
                app.currentScreen.renderArea( getX(), getY(), getWidth(),
                        getHeight() );
                return true;
            // Submit types mark themselves dirty before the request so that writeState includes
            // them. Type 6 is painted as a button but falls to the default case and only repaints.
            case 5:
            case 7:
            case 8:
                dirty = true;
                final ServerRequest pr = new ServerRequest( (byte)0 );
                pr.sendRequest( id, app.getTabScreen().page );
                return true;
            case 9:
                // Shows the toolkit's list screen for this field. The choice comes back later
                // through setSelectedIndex.
                final List menu = tk.getListBox( this );
                GraphicsUtil.showScreen( menu );
                return true;
            case 14:
                // With an action set, the field is only repainted. Without one, openLink resolves
                // and follows the link first.
                if ( action != null ) {
                    app.currentScreen.renderArea( getX(), getY(), getWidth(),
                            getHeight() );
                } else {
                    openLink();
                    app.currentScreen.renderArea( getX(), getY(), getWidth(),
                            getHeight() );
                }
                return true;
            default:
                app.currentScreen.renderArea( getX(), getY(), getWidth(),
                        getHeight() );
                return true;
            }
        }

        
        /**
         * Editable fields pass focus to the text cursor. If their text overflows, they repaint so
         * paintText can switch to showing the tail. Other fields go through selectItem. It always
         * returns false.
         */
        public final boolean onFocus() {
            final AppState app = AppState.getInstance();
            if ( isEditable() ) {
                app.cursor.setTarget( true, this );
                if ( !fitsText() ) {
                    app.currentScreen.renderArea( getX(), getY(), getWidth(),
                            getHeight() );
                }
            } else {
                GraphicsUtil.selectItem( this );
            }
            return false;
        }
        
        /**
         * Mirrors onFocus. It also repaints overflowing text so the view returns to the start of
         * the value.
         */
        public final boolean onBlur() {
            final AppState app = AppState.getInstance();
            if ( isEditable() ) {
                app.cursor.setTarget( false, this );
                if ( !fitsText() ) {
                    app.currentScreen.renderArea( getX(), getY(), getWidth(),
                            getHeight() );
                }
            } else {
                GraphicsUtil.selectItem( this );
            }
            return false;
        }
        
        public final int getId() {
            return id;
        }
        
        /**
         * Always true, so setEntryActive adds every focused FormField's rectangle to the selection
         * outline.
         */
        public final boolean isActive() {
            return true;
        }

        
        /**
         * A validator can veto the new text. An unchanged value does nothing: there is no repaint
         * and dirty is not set.
         */
        public final void setValue( String data ) {
            if ( action != null && !action.validate( this, data ) ) {
                return;
            }
            if ( !data.equals( value ) ) {
                value = data;
                AppState.getInstance().currentScreen.renderArea( getX(),
                        getY(), getWidth(), getHeight() );
                dirty = true;
                // For type 13 each accepted change is sent at once as the label followed by the
                // value.
                if ( type == 13 ) {
                    final String token = label + value;
                    final ServerRequest vRequest = new ServerRequest( (byte)0 );
                    vRequest.sendUrl( token );
                }
            }
        }
        
        /**
         * Writes the id and then a UTF string. A dropdown sends its index as a decimal string, so
         * an index of 2 is written as "2". Dropdowns that share the id of a different focused
         * field write nothing.
         */
        public final void writeValue( DataOutputStream dos )
                throws IOException {
            if ( type == 9 ) {
                if ( focused != null && focused != this &&
                        focused.id == id ) {
                    return;
                }
                dos.writeInt( id );
                dos.writeUTF( new Integer( selectedIndex ).toString() );
            } else {
                dos.writeInt( id );
                dos.writeUTF( value );
            }
        }

        
        /**
         * Uses the same skip rule as writeValue, so countFields and the records writeState writes
         * stay equal in number.
         */
        public final boolean shouldSave() {
            if ( type == 9 && focused != null && focused != this &&
                    focused.id == id ) {
                return false;
            }
            return dirty;
        }
        
        /**
         * True only for the text-like types 0, 1, 2, 13 and 15.
         */
        public final boolean isEditable() {
            if ( type != 13 && type != 0 && type != 15 && type != 2 &&
                    type != 1 ) {
                return false;
            }
            return true;
        }

        
        /**
         * The link is resolved from the page on the current screen, not from owner. A missing link
         * returns false. Known prefixes pick the action, and any other string leads only to the
         * tab restore.
         */
        public final boolean openLink() {
            final Page page = AppState.getInstance().currentScreen.page;
            boolean flush = true;
            String lookup = null;
            if ( page.linkTable != null ) {
                lookup = page.linkTable.getLink( id );
            } else {
                lookup = label; 
            }
            if ( lookup == null ) {
                return false;
            }
            if ( lookup.startsWith( "auth:login" ) ) {
                final ServerRequest loginRequest = new ServerRequest(
                    (byte)0 );
                loginRequest.sendAuth( page.url, page );
            } else if ( lookup.startsWith( "download:ok" ) ) {
                // The download confirmation opens the native app only on a message page with the
                // matching prefix, and passes the page account to it.
                if ( page.url.startsWith( "msg://download" ) ) {
                    EvdeNix.instance().openNativeApp( page.account );
                }
            } else if ( lookup.startsWith( "custom:cancel" ) ) {
                // cancel needs no action
            } else if ( lookup.startsWith( "action:clear_private" ) ) {
                final EvdeNix tk = EvdeNix.instance();
                tk.getAutoUrl().clear();
                tk.getAutoInput().clear();
                // Clearing private data empties both auto-complete lists, puts the fixed
                // placeholder strings back as the stored login and sends a ping. It skips the tab
                // restore.
                GraphicsUtil.loginName = "username";
                GraphicsUtil.loginPassword = "password";
                GraphicsUtil.saveLogin = true;
                final ServerRequest local = new ServerRequest(
                    (byte)0 );
                local.sendPing();
                flush = false;
            }
            if ( flush ) {
                AppState.getInstance().getTabScreen().restoreSelected();
            }
            return true;
        }

        
        /**
         * Null or empty text counts as fitting. Otherwise the text must be strictly narrower than
         * the field.
         */
        private boolean fitsText() {
            if ( value == null || value.length() == 0 ) {
                return true;
            }
            final Font f = AppState.getInstance().getFont( 0 );
            if ( f.stringWidth( value ) < getWidth() ) {
                return true;
            }
            return false;
        }

        
        /**
         * Returns the width of the painted tail plus 4, which is the left offset paintText uses.
         * For a masked field 60 wide with 6-pixel stars and a 12-character value, min(12, 50/6=8)
         * gives 4+6*8=52.
         */
        public final int getTextWidth() {
            final Font f = AppState.getInstance().getFont( 0 );
            final short first = GraphicsUtil.clipIndex( value, f,
                    getWidth() - 2 * 5 );
            if ( type == 1 ) {
                // the masked tail that is painted, as many '*' as fit the box
                return 4 + f.charWidth( '*' ) * Math.min( value.length(),
                        ( getWidth() - 2 * 5 ) / f.charWidth( '*' ) );
            }
            return 4 + f.stringWidth( value.substring( first, value.length() ) );
        }
        
        /**
         * The index is cast to short. A change repaints the field and marks it dirty. With flags
         * equal to 1 a request is sent at once while focused points at this field, and focused is
         * cleared once sendRequest returns.
         */
        public final void setSelectedIndex( int data ) {
            if ( data != selectedIndex ) {
                selectedIndex = (short)data;
                AppState.getInstance().currentScreen.renderArea( getX(),
                        getY(), getWidth(), getHeight() );
                dirty = true;
                if ( flags == 1 ) {
                    focused = this;
                    ServerRequest vRequest = new ServerRequest(
                        (byte)0 );
                    vRequest.sendRequest( -2,
                            AppState.getInstance().getTabScreen().page );
                    focused = null;
                }
            }
        }

        
        /**
         * Drops references, including the static focused shared by all fields, before detach.
         */
        public final void destroy() {
            value = null;
            label = null;
            owner = null;
            action = null;
            options = null;
            focused = null;
            detach();
        }
    }
    
    /**
     * Walks only the direct children of root. It draws those flagged 8 that meet the rectangle,
     * when painting for focus or when the sprite's hidden flag is set.
     */
    private static void paintChildren( final Element root, final ScaledGraphics g,
            final int x,
            final int y, final int width, final int height, final boolean isFocus ) {
        for ( Element child = root.getFirstChild(); child != null;
        child = child.getNext() ) {
            if ( ( child.getFlags() & 8 ) == 8 &&
                    ( isFocus || ( ( ImageSprite )child ).hidden ) &&
                    ( (Group)child ).contains( x, y, width, height ) ) {
                ( ( ImageSprite )child ).dispatch( g );
            }
        }
    }
    /**
     * pageIndex and size start at -1 until load fills them. The selection outline exists from the
     * start, so deselectEntry and tryActivate can clear it at any time.
     */
    public Page( final ObjectState parent ) {
        pageIndex = -1;
        size = -1;
        hasFeed = false;
        readOnly = false;
        owner = parent;
        selection = new ShadowEdges();
    }

    
    /**
     * Saves the caller's clip, clips to the rectangle, paints the image children of every
     * top-level child and restores the clip. forceDraw is false during the loop and true
     * afterwards, while clipping stays true.
     */
    public final void paint( final ScaledGraphics g, final int x, final int y, final int width,
            final int height, final boolean isFocus ) {
        g.forceDraw = false;
        final int cX = g.getClipX();
        final int cY = g.getClipY();
        final int cW = g.getClipWidth();
        final int cH = g.getClipHeight();
        g.clipping = true;
        g.setClip( x, y, width,
                height );
        
        // An exception from any child ends the loop, and the clip is still restored below.
        try {
            for ( Element first = getFirstChild(); first != null; first = first.getNext() ) {
                paintChildren( first, g, x, y, width,
                        height, isFocus );
            }
        } catch ( Exception e ) {}
        
        g.setClip( cX, cY, cW,
                cH );
        g.forceDraw = true;
    }

    
    /**
     * Fills the rectangle with the background colour, then dispatches each top-level group flagged
     * 4 that meets it. The clip set here is not restored.
     */
    public final void paintFrame( ScaledGraphics g, int x, int y,
            int width, int height ) {
        try {
            g.setFont( AppState.getInstance().getFont( 0 ) );
            g.setClip( x, y, width,
                    height );
            g.setColor( 13356015 );
            g.fillRect( x, y, width,
                    height );
            for ( Element child = getFirstChild(); child != null;
            child = child.getNext() ) {
                if ( ( child.getFlags() & 4 ) == 4 &&
                        ( (Group)child ).contains( x, y, width, height ) ) {
                    ( (Group)child ).dispatch( g );
                }
            }
        } catch ( Exception e ) {}
    }
    
    /**
     * Reads the header in this order: an int size, the UTF title, short width and height, the UTF
     * url and account, then a flags byte.
     */
    public final void load( DataInputStream dis )
            throws EOFException, IOException {
        this.size = dis.readInt();
        this.title = dis.readUTF();
        this.contentWidth = dis.readShort();
        this.contentHeight = dis.readShort();
        this.url = dis.readUTF();
        this.account = dis.readUTF();
        final byte pageFlags = dis.readByte();
        this.hasFeed = ( ( pageFlags & 0x1 ) != 0x0 );
        this.readOnly = ( ( pageFlags & 0x2 ) != 0x0 );
        if ( !this.url.startsWith( "http://" ) ) {
            this.url.startsWith( "https://" );
        }
    }
    
    
    /**
     * Children are destroyed from last to first. Each cached image is reset before the cache is
     * dropped.
     */
    public final void destroy() {
        activeEntry = null;
        owner = null;
        if ( entries != null ) {
            entries.removeAllElements();
        }
        for ( Element last = getLastChild(); last != null; last = last.getPrevious() ) {
            last.destroy();
        }
        if ( sprites != null ) {
            for ( final Enumeration e = sprites.elements(); e.hasMoreElements(); ) {
                final HitResult hr = (HitResult)e.nextElement();
                hr.reset();
            }
            sprites.removeAllElements();
            sprites = null;
        }
    }
    
    /**
     * Blurs the active entry if there is one, clears the outline and leaves nothing selected.
     */
    public final void deselectEntry() {
        if ( activeEntry != null ) {
            setEntryActive( activeEntry, false );
        }
        selection.clear();
        activeEntry = null;
    }
    
    /**
     * The search area is a square of side radius centred on the point. For example, x=50, y=80 and
     * radius=10 give a 10x10 square at 45,75. It returns the first child of a 0x80 container that
     * has all the bits of type (any child when type is -1) and meets the square.
     */
    public final Group findEntryAt( final int x, final int y, final int radius,
            final short type ) {
        final int left = x - radius / 2;
        final int top = y - radius / 2;
        final int dim = radius;
        for ( Element first = getFirstChild(); first != null; first = first.getNext() ) {
            if ( ( first.getFlags() & 0x80 ) == 128 &&
                    ( (Box)first ).contains( left, top, dim, dim ) ) {
                for ( Element last = first.getFirstChild(); last != null;
                last = last.getNext() ) {
                    if ( ( ( last.getFlags() & type ) == type ||
                            type == -1 ) &&
                            ( (Group)last ).contains( left, top, dim, dim ) ) {
                        return (Group)last;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Collects the matching children that lie fully inside the vertical range. After the first
     * match, the first top-level child that is not a container meeting the area ends the scan
     * early.
     */
    public final Vector findEntriesAt( int left, int top, int width, int height, short mask ) {
        boolean found = false;
        final Vector vector;
        vector = new Vector< Element >();
        for ( Element e = getFirstChild(); e != null; e = e.getNext() ) {
            if ( ( e.getFlags() & 0x80 ) == 128 &&
                    ( (Box)e ).contains( left, top, width, height ) ) {
                for ( Element c = e.getFirstChild(); c != null;
                c = c.getNext() ) {
                    if ( ( ( c.getFlags() & mask ) == mask ||
                            mask == -1 ) &&
                            ( (Group)c ).contains( left, top, width, height ) ) {
                        final Rect r = (Rect)c;
                        // only entries lying fully inside the vertical range
                        if ( top <= r.getY() &&
                                top + height >= r.getY() +
                                r.getHeight() ) {
                            vector.addElement( c );
                            found = true;
                        }
                    }
                }
            }
            else if ( found ) {
                return vector;
            }
        }
        return vector;
    }
    
    /**
     * Tries the group holding the active entry first, so a hit there wins. Then it tries every
     * other group flagged 4 in child order, stopping at the first that reports a change.
     */
    public final boolean dispatchAction( final int x, final int y, final int left,
            final int top, final int width, final int height, final boolean queue,
            final byte mode ) {
        Group active = null;
        ChildList parent;
        if ( activeEntry != null &&
                ( ( parent = ( (Element)activeEntry ).parent ).getFlags() &
                4 ) == 4 ) {
            active = (Group)parent;
            if ( tryActivate( active, x, y, left, top, width, height,
                    queue, mode ) ) {
                return true;
            }
        }
        for ( Element el = getFirstChild(); el != null; el = el.getNext() ) {
            if ( ( el.getFlags() & 4 ) == 4 &&
                    el != active &&
                    tryActivate( (Group)el, x, y, left, top, width, height,
                    queue, mode ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true when the group meets the area and findTarget finds an entry other than the
     * active one. When queue is false it only reports this. Otherwise it blurs the old entry,
     * moves to the selectable returned by nextSelectable (or keeps the hit), and focuses it.
     */
    private boolean tryActivate( final Group parent, final int x, final int y,
            final int left, final int top, final int width, final int height,
            final boolean queue, final byte boost ) {
        
        SelectionHandler currentEntry = activeEntry;
        SelectionHandler nextEntry = activeEntry;
        boolean flag = false;
        if ( parent.contains( left, top, width, height ) ) {
            final SelectionHandler hit = parent.findTarget( x, y, left,
                    top, width, height, boost );
            if ( hit != null && currentEntry != hit ) {
                flag = true;
            }
            if ( flag && !queue ) {
                return true;
            }
            if ( hit != null ) {
                nextEntry = hit;
            }
        }
        if ( flag ) {
            selection.clear();
            activeEntry = nextEntry;
            if ( currentEntry != activeEntry ) {
                if ( currentEntry != null ) {
                    setEntryActive( currentEntry, false );
                }
                final Rect r = GraphicsUtil.nextSelectable( (Rect)activeEntry );
                if ( r != null ) {
                    activeEntry = (SelectionHandler)r;
                }
                if ( activeEntry != null ) {
                    setEntryActive( activeEntry, true );
                }
            }
        }
        return flag;
    }
    
    /**
     * Input is dropped, returning false, when nothing is selected.
     */
    public final boolean forwardKey( final int x, final int y, final boolean fire,
            final int tab ) {
        return activeEntry != null && activeEntry.acceptsInput( x, y, fire, tab );
    }
    
    /**
     * Duplicates are not checked, so adding an entry twice keeps two references. removeEntry
     * removes only the first.
     */
    public final void addEntry( final SelectionHandler entry ) {
        if ( entries == null ) {
            entries = new Vector< Element >( 4 );
        }
        entries.addElement( entry );
    }
    
    public final void removeEntry( final SelectionHandler entry ) {
        if ( entries == null ) {
            return;
        }
        entries.removeElement( entry );
    }
    
    /**
     * Matches by id rather than by reference, so every entry that shares the selected id is
     * focused or blurred together. Each matching entry adds its own rectangle.
     */
    private void setEntryActive( final SelectionHandler selected, final boolean active ) {
        for ( int i = 0; i < entries.size(); ++i ) {
            final SelectionHandler entry = (SelectionHandler)entries.elementAt( i );
            if ( entry.getId() == selected.getId() ) {
                if ( active ) {
                    entry.onFocus();
                    if ( selected.isActive() ) {
                        final Rect r = (Rect)entries.elementAt( i );
                        selection.addObstacle( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
                    }
                } else {
                    entry.onBlur();
                }
            }
        }
    }
    
    /**
     * Writes the count from countFields, then each saved field's record. Both walks use the same
     * container flag, isFocusable and shouldSave tests, so the count matches the records. An
     * IOException stops the writing without being reported.
     */
    public final void writeState( final DataOutputStream dos ) {
        try {
            final int n = countFields();
            dos.writeInt( n );
            if ( n > 0 ) {
                for ( Element first = getFirstChild(); first != null;
                first = first.getNext() ) {
                    if ( ( first.getFlags() & 0x80 ) == 128 ) {
                        for ( Element last = first.getFirstChild(); last != null;
                        last = last.getNext() ) {
                            if ( last.isFocusable() ) {
                                final FormField field = (FormField)last;
                                if ( !field.shouldSave() ) {
                                    continue;
                                }
                                field.writeValue( dos );
                            }
                        }
                    }
                }
            }
        } catch ( IOException e ) {}
    }

    private int countFields() {
        int n = 0;
        for ( Element first = getFirstChild(); first != null; first = first.getNext() ) {
            if ( ( first.getFlags() & 0x80 ) == 128 ) {
                for ( Element last = first.getFirstChild(); last != null;
                last = last.getNext() ) {
                    if ( last.isFocusable() &&
                            ( (FormField)last ).shouldSave() ) {
                        ++n;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Example: no=0x00030002 gives the group key 0x00030000. Entry 0x00030005 is set to "0", while
     * 0x00040001 and the entry itself are skipped. setValue repaints and marks dirty only the
     * fields whose value actually changes.
     */
    public final void clearGroupExcept( int no ) {
        for ( int top = no & 0xFFFF0000, i = 0; i < entries.size(); ++i ) {
            final SelectionHandler handler = (SelectionHandler)entries.elementAt( i );
            final int id = handler.getId();
            if ( id == no ) {
                continue;
            }
            // members of one group share the upper 16 bits of their id
            if ( ( id & 0xFFFF0000 ) != top ) {
                continue;
            }
            final Group group = (Group)handler;
            if ( ( group.getFlags() & 0x40 ) != 0x40 ) {
                continue;
            }
            final FormField field = (FormField)group;
            field.setValue( "0" );
        }
    }

    /**
     * Scans for entries with exactly this id. It returns true at the first one that lacks flag
     * 0x40 and false when every match has it.
     */
    public final boolean hasActiveGroupMember( final int no ) {
        for ( int i = 0; i < entries.size(); ++i ) {
            final SelectionHandler handler = (SelectionHandler)entries.elementAt( i );
            if ( handler.getId() != no ) {
                continue;
            }
            final Group group = (Group)handler;
            if ( ( group.getFlags() & 0x40 ) != 0x40 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for the image in this page's cache first, then in each history tab, and creates a new
     * one only when none has it. The found or new HitResult is added to this page's cache, so one
     * entry can be shared between pages.
     */
    public final void attachSprite( final ImageSprite sprite ) {
        HitResult hr = this.findSprite( sprite.value );
        if ( hr == null ) {
            // reuse an image already loaded by another history entry
            final History[] back = AppState.getInstance().getTabScreen().tabs;
            for ( int i = 0; back != null && i < back.length; ++i ) {
                hr = back[i].findHit( sprite.value );
                if ( hr != null ) {
                    break;
                }
            }
            if ( hr == null ) {
                hr = new HitResult( sprite.value );
            }
            sprites.addElement( hr );
        }
        sprite.animation = hr;
    }
    
    /**
     * A linear search by id. The cache vector is created here on first use, which is why
     * attachSprite can add to it afterwards.
     */
    public final HitResult findSprite( final int value ) {
        if ( this.sprites == null ) {
            this.sprites = new Vector();
        }
        HitResult hr = null;
        
        for ( final Enumeration e = this.sprites.elements(); e.hasMoreElements(); ) {
            final HitResult h = (HitResult)e.nextElement();
            if ( h.id == value ) {
                hr = h;
                break;
            }
        }
        return hr;
    }

    /**
     * Totals the pixel area of the loaded images. An area above 100000, such as two 250x250 images
     * (125000), forces a reset of every entry even when isFlag is false. The area returned is the
     * one measured before the reset.
     */
    public final int releaseImages( final boolean isFlag ) {
        boolean flag2 = isFlag;
        int n = 0;
        if ( this.sprites == null ) {
            return 0;
        }
        
        for ( final Enumeration e = this.sprites.elements(); e.hasMoreElements(); ) {
            final HitResult hr = (HitResult)e.nextElement();
            if ( hr.image != null ) {
                n += hr.image.getWidth() * hr.image.getHeight();
            }
        }
        if ( n > 100000 ) {
            flag2 = true;
        }
        if ( flag2 ) {
            
            for ( final Enumeration el = this.sprites.elements(); el.hasMoreElements(); ) {
                final HitResult hr2 = (HitResult)el.nextElement();
                hr2.reset();
            }
        }
        return n;
    }


    /**
     * Each record has an int id, an int data size, a short quality, the data, an int mask size and
     * the mask. The loop runs while offset, which grows by 10 per header plus the data and mask
     * sizes, is below the first int read.
     */
    public final void readImages( DataInputStream dis ) throws EOFException, IOException {
        final int imageCount = dis.readInt();
        int offset = 0;

        byte[] data = null;
        byte[] mask = null;

        try {
            while ( offset < imageCount ) {
                final int imageId = dis.readInt();
                final int size = dis.readInt();
                final short imageFlag = dis.readShort();
                offset += 10;
                HitResult animation = findSprite( imageId );
                data = null;
                mask = null;
                // Only ids already in the cache are read into memory. Others are skipped together
                // with their mask.
                if ( animation != null && size > 0 ) {
                    int loaded = 0;
                    animation.quality = imageFlag;
                    try {
                        data = new byte[size];
                    } catch ( OutOfMemoryError er ) {
                        EvdeNix.instance().collectMemory( size * 2 );
                        data = new byte[size];
                    }
                    while ( loaded < size ) {
                        final int read = dis.read( data, loaded, size - loaded );
                        loaded += read;
                        if ( read == -1 ) {
                            break;
                        }
                    }
                    // image data is followed by an optional mask block
                    final int maskSize = dis.readInt();
                    if ( maskSize > 0 ) {
                        try {
                            mask = new byte[maskSize];
                        } catch ( OutOfMemoryError er2 ) {
                            EvdeNix.instance().collectMemory( maskSize * 2 );
                            mask = new byte[maskSize];
                        }
                        int subTotal = 0;
                        while ( subTotal < maskSize ) {
                            final int read = dis.read( mask, subTotal, maskSize - subTotal );
                            subTotal += read;
                            if ( read == -1 ) {
                                break;
                            }
                        }
                        offset += maskSize;
                    }
                } else {
                    dis.skipBytes( size );
                    // its mask block follows it as well
                    final int maskSize = dis.readInt();
                    dis.skipBytes( maskSize );
                    offset += maskSize;
                }
                offset += size;
                
                // Resetting before setData replaces any earlier image for that id.
                if ( animation != null ) {
                    animation.reset();
                    animation.setData( data, mask );
                }
            }
        } catch ( OutOfMemoryError error ) {
            EvdeNix.instance().collectMemory( 40960 );
        }
        // Redraws the view once after all records are read or reading has stopped.
        AppState.getInstance().currentScreen.renderView();
    }
    
    /**
     * Writes the cache size and then each id in cache order. A page with no cache writes only 0.
     */
    public final void writeImageIds( DataOutputStream dos ) throws IOException {
        if ( sprites == null ) {
            dos.writeInt( 0 );
            return;
        }
        dos.writeInt( sprites.size() );
        for ( int i = 0; i < sprites.size(); ++i ) {
            final HitResult h = (HitResult)sprites.elementAt( i );
            dos.writeInt( h.id );
        }
    }

    /**
     * Splits account at its first '@', so "name@host" writes "name" and then "host", followed by
     * the fixed short 80. The user and password come from saved fields of types 0 and 1, and a
     * later field of the same type replaces an earlier one. Both are empty strings when no such
     * field is saved.
     */
    public final void writeCredentials( DataOutputStream dos ) throws IOException {
        int ind = account.indexOf( "@" );
        String acc = account.substring( 0, ind );
        String server = account.substring( ind + 1 );
        dos.writeUTF( acc );
        dos.writeUTF( server );
        dos.writeShort( 80 );
        String user = "", pass = "";
        for ( Element first = getFirstChild(); first != null; first = first.getNext() ) {
            if ( ( first.getFlags() & 0x80 ) == 128 ) {
                for ( Element last = first.getFirstChild(); last != null; last
                = last.getNext() ) {
                    if ( ( last.getFlags() & 0x40 ) == 64 ) {
                        final FormField field = ( FormField )last;
                        if ( field.shouldSave() && field.type == 0 ) {
                            user = field.value;
                        } else if ( field.shouldSave() && field.type == 1 ) {
                            pass = field.value;
                        }
                    }
                }
            }
        }
        dos.writeUTF( user );
        dos.writeUTF( pass );
    }
    
    
    /**
     * False when url is null. Otherwise it checks the two prefixes the other methods treat as
     * internal pages.
     */
    public final boolean isMessageUrl() {
        return url != null && ( this.url.startsWith( "msg://" ) ||
                url.startsWith( "auth://" ) );
    }
}
