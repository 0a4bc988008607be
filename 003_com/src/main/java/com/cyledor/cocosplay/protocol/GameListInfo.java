/*
 * Holds one page of a game list: the paging metadata and the games on it. Setters overwrite both
 * objects in place rather than replacing them.
 */
package com.cyledor.cocosplay.protocol;

import com.cyledor.cocosplay.utils.GameInfo;

import java.util.ArrayList;
import java.util.List;

public class GameListInfo {
	private PageInfo mPageInfo = new PageInfo();
	private List<GameInfo> mListGames = new ArrayList<GameInfo>();

	public PageInfo getPageInfo() {
		return mPageInfo;
	}

	/**
	 * Null is ignored. Values are copied, so a PageInfo returned earlier by getPageInfo sees the
	 * update.
	 */
	public void setPageInfo(PageInfo pageInfo) {
		if( pageInfo == null ){
			return;
		}
		mPageInfo.setPageIndex(pageInfo.getPageIndex());
		mPageInfo.setPageSize(pageInfo.getPageSize());
		mPageInfo.setTotalRecords(pageInfo.getTotalRecords());
	}

	public List<GameInfo> getListGames() {
		return mListGames;
	}

	public void setListGames(List<GameInfo> listGames) {
		// Clears and refills the same list, so references returned earlier by getListGames see the
		// new contents.
		mListGames.clear();
		mListGames.addAll(listGames);
	}

}
