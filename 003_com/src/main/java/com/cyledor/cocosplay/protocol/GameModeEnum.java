/*
 * Maps integer game-mode codes 0 to 3 to constants and back.
 */
package com.cyledor.cocosplay.protocol;

public enum GameModeEnum {
	
	TRY_FOR_2X( 0 ), 
	FULL_FOR_2X( 1 ), 
	TRY_FOR_LUAVM( 2 ),
	FULL_FOR_LUAVM( 3 ),
	UNKNOWN( -1 );
	
	private int value = 0;
	
	private GameModeEnum(int value) {
        this.value = value;
    }
	
	public int getMode() {
		return value;
	}
	
	 /**
	  * Any code other than 0 to 3, including -1 and 4, returns UNKNOWN.
	  */
	 public static GameModeEnum from(int mode) {
    	switch( mode ){
    	case 0:
    		return TRY_FOR_2X;
    	case 1:
    		return FULL_FOR_2X;
    	case 2:
    		return TRY_FOR_LUAVM;
    	case 3:
    		return FULL_FOR_LUAVM;
    	default:
    		return UNKNOWN;
    	}
	 }

}
