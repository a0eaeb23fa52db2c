/*
 * Paired type and Cv IDs in the 40s for the game list, game info, playing a game and the
 * play-method list, plus string codes that identify four games.
 */
package com.weltaria.shouzhuan.helps;

public class GameHelper {
	
	//获取游戏列表信息ID --辅助类
	public static final int GameListTypeId = 40;
	public static final int GameListCvId = 40;
	//获取游戏的基本信息ID
	public static final int GameInfoTypeId = 41;
	public static final int GameInfoCvId = 41;
	//玩游戏ID
	public static final int PlayGameTypeId = 42;
	public static final int PlayGameCvId = 42;
	
	//获取游戏玩法列表信息ID --辅助类
	public static final int PlayGameListTypeId = 45;
	public static final int PlayGameListCvId = 45;
		
	//游戏ID
	public static final String DAZHUANPAN_GAME 	= "001";//大转盘游戏标识
	public static final String LAOHUJI_GAME 	= "002";//老虎机游戏标识
	public static final String CAISHUZI_GAME 	= "003";//猜数字游戏标识
	public static final String GUAGUALE_GAME 	= "004";//刮刮乐游戏标识
}
