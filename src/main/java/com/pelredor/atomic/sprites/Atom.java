/*
 * Atom sprite whose texture and up to eight bond sprites are built from a short character
 * description. setAtom reads the first character to choose the texture through getResourceId, and
 * passes every character from index 2 onward to setBonds. setBonds fills the bonds array by
 * direction, giving each bond a texture, an offset and a size. draw only calls the superclass, so
 * the atom never draws or moves the bond sprites itself. Callers run updateBonds after moving the
 * atom to keep its bonds on it, and removeBonds to hide them.
 */
package com.pelredor.atomic.sprites;

import com.pelredor.atomic.GameActivity;
import com.pelredor.atomic.R;
import com.pelredor.gl.sprites.Sprite;

import javax.microedition.khronos.opengles.GL10;

public class Atom extends Sprite 
{

    public static class UnknownAtomException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnknownAtomException(String string) {
            super(string);
        }
    }
    
    /**
     * Slot indices into bonds run clockwise from the lower left: up the left side, across the top,
     * down the right side, and ending at the bottom centre.
     */
    public static final int BOND_LEFT_BOTTOM    = 0;
    public static final int BOND_LEFT_CENTER    = 1;
    public static final int BOND_LEFT_TOP       = 2;
    public static final int BOND_CENTER_TOP     = 3;
    public static final int BOND_RIGHT_TOP      = 4;
    public static final int BOND_RIGHT_CENTER   = 5;
    public static final int BOND_RIGHT_BOTTOM   = 6;
    public static final int BOND_CENTER_BOTTOM  = 7;
    
    public static final float VELOCITY_WITH_MAX_BOND_SHIFT = 400.0f;
    
    /**
     * One sprite per direction, indexed by the BOND_* constants; null means no bond there.
     * setBonds rebuilds the whole array each time it runs.
     */
    public Sprite[] bonds = new Sprite[8];
    /**
     * Holds the character handed to setAtom; nothing else in this class reads it.
     */
    public char id;
    
    /**
     * Builds an atom straight from a texture resource; every bond slot stays null until setBonds
     * or setAtom runs.
     */
    public Atom(int resourceId) {
        super(resourceId);
    }

    public Atom(char id, String atom_desc) {
        // setAtom below replaces this resource id, so the 0 does not outlive construction.
        super(0);
        
        setAtom(id, atom_desc);
    }

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);
    }

    /**
     * Copies the atom's current x and y onto each existing bond; the offset_x and offset_y values
     * set in setBonds are left untouched. The bonds are separate sprites, so without this call
     * they stay behind when the atom moves.
     */
    public void updateBonds() {
        for (int i=0; i<bonds.length; i++) {
            if (bonds[i] != null) {
                bonds[i].x = x;
                bonds[i].y = y;
            }
        }
    }
    
    /**
     * Only hides the bonds; they stay in the array, so updateBonds still moves them, and the next
     * setBonds drops them.
     */
    public void removeBonds() {
        for (int i=0; i<bonds.length; i++) {
            if (bonds[i] != null) {
                bonds[i].visible = false;
            }
        }
    }
    
    /**
     * atom_desc needs at least two characters, or charAt(0) or substring(2) throws
     * StringIndexOutOfBoundsException. The character at index 1 is never read. A two-character
     * description gives setBonds an empty array, which leaves every slot null; a five-character
     * one yields three bond characters.
     */
    public void setAtom(char id, String atom_desc) {
        this.id = id;
        
        int resource_id = getResourceId(atom_desc.charAt(0));
        setResourceId(resource_id);
        
        setBonds(atom_desc.substring(2).toCharArray());
    }

    /**
     * Returns atom_generic for any character without a case, lowercase letters included. 'A' to
     * 'D' choose connector textures rather than atom textures.
     */
    public static int getResourceId(char c) {
        int res_id = R.raw.atom_generic;
        switch (c) {
            case '8': {
                res_id = R.raw.atom_br;
                break;
            }
            case '2': {
                res_id = R.raw.atom_c;
                break;
            }
            case '7': {
                res_id = R.raw.atom_cl;
                break;
            }
            case 'A': {
                res_id = R.raw.connector_1_h;
                break;
            }
            case 'B': {
                res_id = R.raw.connector_1_s;
                break;
            }
            case 'C': {
                res_id = R.raw.connector_1_v;
                break;
            }
            case 'D': {
                res_id = R.raw.connector_1_b;
                break;
            }
            case 'G': {
                res_id = R.raw.atom_k;
                break;
            }
            case '1': {
                res_id = R.raw.atom_h;
                break;
            }
            case 'F': {
                res_id = R.raw.atom_fe;
                break;
            }
            case '6': {
                res_id = R.raw.atom_f;
                break;
            }
            case 'H': {
                res_id = R.raw.atom_b;
                break;
            }
            case '3': {
                res_id = R.raw.atom_o;
                break;
            }
            case 'E': {
                res_id = R.raw.atom_na;
                break;
            }
            case '5': {
                res_id = R.raw.atom_s;
                break;
            }
            case '9': {
                res_id = R.raw.atom_p;
                break;
            }
            case '4': {
                res_id = R.raw.atom_n;
                break;
            }
            case '0': {
                res_id = R.raw.atom_j;
                break;
            }
        }
        return res_id;
    }
    
    /**
     * Rebuilds bonds from the given characters in three passes per character. The first pass picks
     * a slot, a starting texture and offsets. The second sets the size. The third picks the final
     * texture for characters that share a slot.
     */
    public void setBonds(char[] chars) {
        int i;
        // Clearing first means any direction not named in chars ends up null. The earlier sprites
        // are only dropped from the array, not hidden.
        for (i=0; i<bonds.length; i++)
            bonds[i] = null;
        
        Sprite b;
        int SPRITE_WIDTH = GameActivity.SPRITE_WIDTH;
        int SPRITE_HEIGHT = GameActivity.SPRITE_HEIGHT;
        int SMALL_SPRITE_WIDTH = GameActivity.SMALL_SPRITE_WIDTH;
        int SMALL_SPRITE_HEIGHT = GameActivity.SMALL_SPRITE_HEIGHT;
        
        // A character with no case leaves b null and is skipped. When two characters target the
        // same slot, the later one replaces the earlier one.
        for (i=0; i<chars.length; i++) {
            b = null;
            switch (chars[i]) {
                case 'K': {
                    b = new Sprite(R.raw.bond_2_s);
                    // Offsets use integer division; with a 60-pixel sprite, -60/6 gives -10 on
                    // each axis.
                    b.offset_y = - SPRITE_WIDTH / 6;
                    b.offset_x = - SPRITE_HEIGHT / 6;
                    
                    bonds[BOND_LEFT_BOTTOM] = b;
                    
                    break;
                }
                case 'f': {
                    b = new Sprite(R.raw.bond_1_s);
                    
                    bonds[BOND_LEFT_BOTTOM] = b;
                    
                    break;
                }
                // 'D', 'H' and 'g' share this slot and these offsets; the third switch then sets
                // bond_2_h for 'D' and bond_3_h for 'H', and keeps bond_1_h for 'g'.
                case 'D':
                case 'H':
                case 'g': {
                    b = new Sprite(R.raw.bond_1_h);
                    // A quarter of the height; with a 64-pixel sprite, 64/4 = 16.
                    b.offset_y = SPRITE_HEIGHT / 4;
                    
                    bonds[BOND_LEFT_CENTER] = b;
                    
                    break;
                }
                case 'L': {
                    b = new Sprite(R.raw.bond_2_b);
                    b.offset_y = SPRITE_WIDTH / 6;
                    b.offset_x = - SPRITE_HEIGHT / 6;
                    
                    bonds[BOND_LEFT_TOP] = b;
                    
                    break;
                }
                case 'h': {
                    b = new Sprite(R.raw.bond_1_b);
                    b.offset_y = SPRITE_HEIGHT / 2;
                    
                    bonds[BOND_LEFT_TOP] = b;
                    
                    break;
                }
                // In the same way, the third switch gives 'a' bond_1_v, 'A' bond_2_v and 'E'
                // bond_3_v. The horizontal offset is a quarter of the width: 64/4 = 16 for a
                // 64-pixel sprite.
                case 'A':
                case 'a':
                case 'E': {
                    b = new Sprite(R.raw.bond_1_v);
                    b.offset_y = SPRITE_HEIGHT / 2;
                    b.offset_x = SPRITE_WIDTH / 4;
                    
                    bonds[BOND_CENTER_TOP] = b;
                    
                    break;
                }
                case 'I': {
                    b = new Sprite(R.raw.bond_2_s);
                    b.offset_y = SPRITE_WIDTH / 6;
                    b.offset_x = SPRITE_HEIGHT / 6;
                    
                    bonds[BOND_RIGHT_TOP] = b;
                    
                    break;
                }
                case 'b': {
                    b = new Sprite(R.raw.bond_1_s);
                    b.offset_y = SPRITE_HEIGHT / 2;
                    b.offset_x = SPRITE_WIDTH / 2;
                    
                    bonds[BOND_RIGHT_TOP] = b;
                    
                    break;
                }
                // The right-centre counterpart of 'D', 'H' and 'g': the third switch turns 'B'
                // into bond_2_h and 'F' into bond_3_h, and 'c' stays bond_1_h. The horizontal
                // offset is half the width.
                case 'B':
                case 'F':
                case 'c': {
                    b = new Sprite(R.raw.bond_1_h);
                    b.offset_y = SPRITE_HEIGHT / 4;
                    b.offset_x = SPRITE_WIDTH / 2;
                    
                    bonds[BOND_RIGHT_CENTER] = b;
                    
                    break;
                }
                case 'J': {
                    b = new Sprite(R.raw.bond_2_b);
                    b.offset_y = - SPRITE_WIDTH / 6;
                    b.offset_x = SPRITE_HEIGHT / 6;
                    
                    bonds[BOND_RIGHT_BOTTOM] = b;
                    
                    break;
                }
                case 'd': {
                    b = new Sprite(R.raw.bond_1_b);
                    b.offset_x = SPRITE_WIDTH / 2;
                    
                    bonds[BOND_RIGHT_BOTTOM] = b;
                    
                    break;
                }
                // Bottom-centre variants: 'C' becomes bond_2_v and 'G' becomes bond_3_v, while 'e'
                // keeps bond_1_v. This case has no vertical offset.
                case 'C':
                case 'G':
                case 'e': {
                    b = new Sprite(R.raw.bond_1_v);
                    b.offset_x = SPRITE_WIDTH / 4;
                    
                    bonds[BOND_CENTER_BOTTOM] = b;
                    
                    break;
                }
            }
            
            // b is non-null only for characters the first switch handled, so the size and texture
            // passes never touch a slot the current character did not fill.
            if (b != null)
            {
                // Only 'I' to 'L' get the full sprite size; every other bond the first switch
                // creates gets the small size.
                switch (chars[i])
                {
                    case 'I':
                    case 'J':
                    case 'K':
                    case 'L':
                    case 'M':
                    case 'N':
                    case 'O':
                    case 'P':
                    {
                        b.width = SPRITE_WIDTH;
                        b.height = SPRITE_HEIGHT;
                        break;
                    }
                    default:
                    {
                        b.width = SMALL_SPRITE_WIDTH;
                        b.height = SMALL_SPRITE_HEIGHT;
                    }
                }
                
                // Sets the final texture for the characters that share slots. Characters not
                // listed here, 'I' to 'L', keep the texture given to the Sprite constructor. Some
                // cases set the same resource the sprite was built with.
                switch (chars[i]) {
                    case 'f': {
                        bonds[BOND_LEFT_BOTTOM].setResourceId(R.raw.bond_1_s);
                        break;
                    }
                    case 'D': {
                        bonds[BOND_LEFT_CENTER].setResourceId(R.raw.bond_2_h);
                        break;
                    }
                    case 'H': {
                        bonds[BOND_LEFT_CENTER].setResourceId(R.raw.bond_3_h);
                        break;
                    }
                    case 'g': {
                        bonds[BOND_LEFT_CENTER].setResourceId(R.raw.bond_1_h);
                        break;
                    }
                    case 'h': {
                        bonds[BOND_LEFT_TOP].setResourceId(R.raw.bond_1_b);
                        break;
                    }
                    case 'a': {
                        bonds[BOND_CENTER_TOP].setResourceId(R.raw.bond_1_v);
                        break;
                    }
                    case 'A': {
                        bonds[BOND_CENTER_TOP].setResourceId(R.raw.bond_2_v);
                        break;
                    }
                    case 'E': {
                        bonds[BOND_CENTER_TOP].setResourceId(R.raw.bond_3_v);
                        break;
                    }
                    case 'b': {
                        bonds[BOND_RIGHT_TOP].setResourceId(R.raw.bond_1_s);
                        break;
                    }
                    case 'B': {
                        bonds[BOND_RIGHT_CENTER].setResourceId(R.raw.bond_2_h);
                        break;
                    }
                    case 'F': {
                        bonds[BOND_RIGHT_CENTER].setResourceId(R.raw.bond_3_h);
                        break;
                    }
                    case 'c': {
                        bonds[BOND_RIGHT_CENTER].setResourceId(R.raw.bond_1_h);
                        break;
                    }
                    case 'd': {
                        bonds[BOND_RIGHT_BOTTOM].setResourceId(R.raw.bond_1_b);
                        break;
                    }
                    case 'C': {
                        bonds[BOND_CENTER_BOTTOM].setResourceId(R.raw.bond_2_v);
                        break;
                    }
                    case 'G': {
                        bonds[BOND_CENTER_BOTTOM].setResourceId(R.raw.bond_3_v);
                        break;
                    }
                    case 'e': {
                        bonds[BOND_CENTER_BOTTOM].setResourceId(R.raw.bond_1_v);
                        break;
                    }
                }
            }
        }
    }
    
}
