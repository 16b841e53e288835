/*
 * Maps song numbers to their start page and page count inside a song-book PDF, and builds the path
 * where that PDF is expected on external storage. The constructor reads the WITH_PARTITION
 * preference once and fills songMap from one of two tables, because the two PDF editions lay their
 * pages out differently. getSongBookFileName reads the same flag again on every call to pick the
 * matching file-name pattern. getPDFFile and isSongBookAvailable both join the external storage
 * root, a FloatingBible folder and that file name. A caller can therefore check that the file
 * exists, open it, and show getPagesCount pages starting at getPage.
 */
package com.evbelia.floatingbible.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.File;
import java.util.LinkedHashMap;

public class SongBookUtils {

	/**
	 * File-name pattern used when WITH_PARTITION is true; every "%1" is replaced by a language
	 * code, so a code X gives "sjjls_X.pdf".
	 */
	private static String songBookFileName = "sjjls_%1.pdf";
	/**
	 * Pattern used when WITH_PARTITION is false or unset, filled in the same way.
	 */
	private static String songBookFileNameNP ="sjjyls_%1.pdf";
	 /**
	  * Maps a song number to a two-element array: index 0 is the first PDF page of the song and
	  * index 1 is the number of pages it spans. Keys run from 1 to 151 in insertion order. In both
	  * tables each song starts right after the previous one ends: song 1 at page 4 for 1 page puts
	  * song 2 at page 5.
	  */
	 private  final LinkedHashMap<Integer,Integer[]> songMap;
	 
	 /**
	  * Kept so that preferences can be reread and language codes resolved after construction.
	  */
	 private final Context context;
	 
	 /**
	  * Fills songMap only here, so a later change to WITH_PARTITION does not reach this instance's
	  * page numbers, while getSongBookFileName rereads the flag on every call; a fresh instance is
	  * needed to keep the table and the file name in step.
	  */
	 public SongBookUtils(final Context context){
		 this.context=context;
		 
		 songMap = new LinkedHashMap<Integer, Integer[]>();
		 
		 final SharedPreferences prefs = context.getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
		 
		 // Defaults to false, so a missing preference selects the second table and the sjjyls
		 // pattern.
		 boolean withPartition=prefs.getBoolean("WITH_PARTITION", false);

		 // Partitioned edition: pages run from 4 to 287, because song 151 starts at 285 and spans
		 // 3 pages (285 + 3 - 1).
		 if(withPartition){
			 //TOTAL SONGS 151
			 songMap.put(1, new Integer[]{4,1});
			 // Song 2 starts at 5 = 4 + 1 and takes 3 pages, so song 3 starts at 8.
			 songMap.put(2, new Integer[]{5,3});
			 songMap.put(3, new Integer[]{8,3});
			 songMap.put(4, new Integer[]{11,2});
			 songMap.put(5, new Integer[]{13,3});
			 songMap.put(6, new Integer[]{16,1});
			 songMap.put(7, new Integer[]{17,2});
			 songMap.put(8, new Integer[]{19,2});
			 songMap.put(9, new Integer[]{21,2});
			 songMap.put(10, new Integer[]{23,2});
			 songMap.put(11, new Integer[]{25,2});
			 songMap.put(12, new Integer[]{27,1});
			 songMap.put(13, new Integer[]{28,1});
			 songMap.put(14, new Integer[]{29,2});
			 songMap.put(15, new Integer[]{31,2});
			 songMap.put(16, new Integer[]{33,2});
			 songMap.put(17, new Integer[]{35,2});
			 songMap.put(18, new Integer[]{37,2});
			 songMap.put(19, new Integer[]{39,2});
			 songMap.put(20, new Integer[]{41,3});
			 songMap.put(21, new Integer[]{44,1});
			 songMap.put(22, new Integer[]{45,2});
			 songMap.put(23, new Integer[]{47,2});
			 songMap.put(24, new Integer[]{49,2});
			 songMap.put(25, new Integer[]{51,2});
			 songMap.put(26, new Integer[]{53,3});
			 songMap.put(27, new Integer[]{56,4});
			 songMap.put(28, new Integer[]{60,1});
			 songMap.put(29, new Integer[]{61,2});
			 songMap.put(30, new Integer[]{63,2});
			 songMap.put(31, new Integer[]{65,2});
			 songMap.put(32, new Integer[]{67,2});
			 songMap.put(33, new Integer[]{69,2});
			 songMap.put(34, new Integer[]{71,2});
			 songMap.put(35, new Integer[]{73,2});
			 songMap.put(36, new Integer[]{75,2});
			 songMap.put(37, new Integer[]{77,2});
			 songMap.put(38, new Integer[]{79,3});
			 songMap.put(39, new Integer[]{82,1});
			 songMap.put(40, new Integer[]{83,2});
			 songMap.put(41, new Integer[]{85,1});
			 songMap.put(42, new Integer[]{86,1});
			 songMap.put(43, new Integer[]{87,2});
			 songMap.put(44, new Integer[]{89,2});
			 songMap.put(45, new Integer[]{91,2});
			 songMap.put(46, new Integer[]{93,1});
			 songMap.put(47, new Integer[]{94,1});
			 songMap.put(48, new Integer[]{95,2});
			 songMap.put(49, new Integer[]{97,1});
			 songMap.put(50, new Integer[]{98,1});
			 songMap.put(51, new Integer[]{99,2});
			 songMap.put(52, new Integer[]{101,1});
			 songMap.put(53, new Integer[]{102,3});
			 songMap.put(54, new Integer[]{105,2});
			 songMap.put(55, new Integer[]{107,2});
			 songMap.put(56, new Integer[]{109,2});
			 songMap.put(57, new Integer[]{111,2});
			 songMap.put(58, new Integer[]{113,3});
			 songMap.put(59, new Integer[]{116,1});
			 songMap.put(60, new Integer[]{117,4});
			 songMap.put(61, new Integer[]{121,2});
			 songMap.put(62, new Integer[]{123,2});
			 songMap.put(63, new Integer[]{125,2});
			 songMap.put(64, new Integer[]{127,2});
			 songMap.put(65, new Integer[]{129,2});
			 songMap.put(66, new Integer[]{131,2});
			 songMap.put(67, new Integer[]{133,2});
			 songMap.put(68, new Integer[]{135,2});
			 songMap.put(69, new Integer[]{137,2});
			 songMap.put(70, new Integer[]{139,2});
			 songMap.put(71, new Integer[]{141,2});
			 songMap.put(72, new Integer[]{143,3});
			 songMap.put(73, new Integer[]{146,3});
			 songMap.put(74, new Integer[]{149,2});
			 songMap.put(75, new Integer[]{151,2});
			 songMap.put(76, new Integer[]{153,2});
			 songMap.put(77, new Integer[]{155,2});
			 songMap.put(78, new Integer[]{157,2});
			 songMap.put(79, new Integer[]{159,2});
			 songMap.put(80, new Integer[]{161,2});
			 songMap.put(81, new Integer[]{163,3});
			 songMap.put(82, new Integer[]{166,1});
			 songMap.put(83, new Integer[]{167,2});
			 songMap.put(84, new Integer[]{169,2});
			 songMap.put(85, new Integer[]{171,1});
			 songMap.put(86, new Integer[]{172,1});
			 songMap.put(87, new Integer[]{173,2});
			 songMap.put(88, new Integer[]{175,2});
			 songMap.put(89, new Integer[]{177,2});
			 songMap.put(90, new Integer[]{179,2});
			 songMap.put(91, new Integer[]{181,2});
			 songMap.put(92, new Integer[]{183,2});
			 songMap.put(93, new Integer[]{185,1});
			 songMap.put(94, new Integer[]{186,1});
			 songMap.put(95, new Integer[]{187,2});
			 songMap.put(96, new Integer[]{189,2});
			 songMap.put(97, new Integer[]{191,2});
			 songMap.put(98, new Integer[]{193,1});
			 songMap.put(99, new Integer[]{194,1});
			 songMap.put(100, new Integer[]{195,2});
			 songMap.put(101, new Integer[]{197,2});
			 songMap.put(102, new Integer[]{199,1});
			 songMap.put(103, new Integer[]{200,1});
			 songMap.put(104, new Integer[]{201,1});
			 songMap.put(105, new Integer[]{202,1});
			 songMap.put(106, new Integer[]{203,2});
			 songMap.put(107, new Integer[]{205,2});
			 songMap.put(108, new Integer[]{207,2});
			 songMap.put(109, new Integer[]{209,2});
			 songMap.put(110, new Integer[]{211,2});
			 songMap.put(111, new Integer[]{213,2});
			 songMap.put(112, new Integer[]{215,1});
			 songMap.put(113, new Integer[]{216,1});
			 songMap.put(114, new Integer[]{217,2});
			 songMap.put(115, new Integer[]{219,2});
			 songMap.put(116, new Integer[]{221,1});
			 songMap.put(117, new Integer[]{222,1});
			 songMap.put(118, new Integer[]{223,2});
			 songMap.put(119, new Integer[]{225,2});
			 songMap.put(120, new Integer[]{227,1});
			 songMap.put(121, new Integer[]{228,1});
			 songMap.put(122, new Integer[]{229,2});
			 songMap.put(123, new Integer[]{231,2});
			 songMap.put(124, new Integer[]{233,2});
			 songMap.put(125, new Integer[]{235,2});
			 songMap.put(126, new Integer[]{237,2});
			 songMap.put(127, new Integer[]{239,3});
			 songMap.put(128, new Integer[]{242,1});
			 songMap.put(129, new Integer[]{243,2});
			 songMap.put(130, new Integer[]{245,1});
			 songMap.put(131, new Integer[]{246,1});
			 songMap.put(132, new Integer[]{247,3});
			 songMap.put(133, new Integer[]{250,1});
			 songMap.put(134, new Integer[]{251,2});
			 songMap.put(135, new Integer[]{253,2});
			 songMap.put(136, new Integer[]{255,2});
			 songMap.put(137, new Integer[]{257,2});
			 songMap.put(138, new Integer[]{259,2});
			 songMap.put(139, new Integer[]{261,3});
			 songMap.put(140, new Integer[]{264,1});
			 songMap.put(141, new Integer[]{265,2});
			 songMap.put(142, new Integer[]{267,2});
			 songMap.put(143, new Integer[]{269,2});
			 songMap.put(144, new Integer[]{271,2});
			 songMap.put(145, new Integer[]{273,2});
			 songMap.put(146, new Integer[]{275,2});
			 songMap.put(147, new Integer[]{277,2});
			 songMap.put(148, new Integer[]{279,2});
			 songMap.put(149, new Integer[]{281,2});
			 songMap.put(150, new Integer[]{283,2});
			 // Last entry of this table; getTotalSongs returns 151 from it.
			 songMap.put(151, new Integer[]{285,3});
		 }else{
			 //TOTAL SONGS 151
			 songMap.put(1, new Integer[]{8,1});
			 // This table, used when WITH_PARTITION is false, starts song 1 on page 8, so song 2
			 // follows at 9 = 8 + 1 and takes 2 pages.
			 songMap.put(2, new Integer[]{9,2});
			 songMap.put(3, new Integer[]{11,2});
			 songMap.put(4, new Integer[]{13,2});
			 songMap.put(5, new Integer[]{15,1});
			 songMap.put(6, new Integer[]{16,1});
			 songMap.put(7, new Integer[]{17,1});
			 songMap.put(8, new Integer[]{18,1});
			 songMap.put(9, new Integer[]{19,1});
			 songMap.put(10, new Integer[]{20,1});
			 songMap.put(11, new Integer[]{21,1});
			 songMap.put(12, new Integer[]{22,1});
			 songMap.put(13, new Integer[]{23,1});
			 songMap.put(14, new Integer[]{24,1});
			 songMap.put(15, new Integer[]{25,1});
			 songMap.put(16, new Integer[]{26,1});
			 songMap.put(17, new Integer[]{27,1});
			 songMap.put(18, new Integer[]{28,1});
			 songMap.put(19, new Integer[]{29,2});
			 songMap.put(20, new Integer[]{31,2});
			 songMap.put(21, new Integer[]{33,1});
			 songMap.put(22, new Integer[]{34,2});
			 songMap.put(23, new Integer[]{36,2});
			 songMap.put(24, new Integer[]{38,2});
			 songMap.put(25, new Integer[]{40,1});
			 songMap.put(26, new Integer[]{41,1});
			 songMap.put(27, new Integer[]{42,1});
			 songMap.put(28, new Integer[]{43,1});
			 songMap.put(29, new Integer[]{44,1});
			 songMap.put(30, new Integer[]{45,1});
			 songMap.put(31, new Integer[]{46,1});
			 songMap.put(32, new Integer[]{47,1});
			 songMap.put(33, new Integer[]{48,1});
			 songMap.put(34, new Integer[]{49,1});
			 songMap.put(35, new Integer[]{50,1});
			 songMap.put(36, new Integer[]{51,1});
			 songMap.put(37, new Integer[]{52,1});
			 songMap.put(38, new Integer[]{53,1});
			 songMap.put(39, new Integer[]{54,1});
			 songMap.put(40, new Integer[]{55,1});
			 songMap.put(41, new Integer[]{56,1});
			 songMap.put(42, new Integer[]{57,1});
			 songMap.put(43, new Integer[]{58,1});
			 songMap.put(44, new Integer[]{59,1});
			 songMap.put(45, new Integer[]{60,1});
			 songMap.put(46, new Integer[]{61,1});
			 songMap.put(47, new Integer[]{62,1});
			 songMap.put(48, new Integer[]{63,1});
			 songMap.put(49, new Integer[]{64,1});
			 songMap.put(50, new Integer[]{65,1});
			 songMap.put(51, new Integer[]{66,1});
			 songMap.put(52, new Integer[]{67,1});
			 songMap.put(53, new Integer[]{68,2});
			 songMap.put(54, new Integer[]{70,2});
			 songMap.put(55, new Integer[]{72,2});
			 songMap.put(56, new Integer[]{74,1});
			 songMap.put(57, new Integer[]{75,1});
			 songMap.put(58, new Integer[]{76,2});
			 songMap.put(59, new Integer[]{78,1});
			 songMap.put(60, new Integer[]{79,1});
			 songMap.put(61, new Integer[]{80,1});
			 songMap.put(62, new Integer[]{81,1});
			 songMap.put(63, new Integer[]{82,2});
			 songMap.put(64, new Integer[]{84,1});
			 songMap.put(65, new Integer[]{85,2});
			 songMap.put(66, new Integer[]{87,1});
			 songMap.put(67, new Integer[]{88,1});
			 songMap.put(68, new Integer[]{89,1});
			 songMap.put(69, new Integer[]{90,1});
			 songMap.put(70, new Integer[]{91,1});
			 songMap.put(71, new Integer[]{92,2});
			 songMap.put(72, new Integer[]{94,1});
			 songMap.put(73, new Integer[]{95,2});
			 songMap.put(74, new Integer[]{97,1});
			 songMap.put(75, new Integer[]{98,2});
			 songMap.put(76, new Integer[]{100,2});
			 songMap.put(77, new Integer[]{102,1});
			 songMap.put(78, new Integer[]{103,1});
			 songMap.put(79, new Integer[]{104,1});
			 songMap.put(80, new Integer[]{105,1});
			 songMap.put(81, new Integer[]{106,1});
			 songMap.put(82, new Integer[]{107,1});
			 songMap.put(83, new Integer[]{108,1});
			 songMap.put(84, new Integer[]{109,1});
			 songMap.put(85, new Integer[]{110,1});
			 songMap.put(86, new Integer[]{111,1});
			 songMap.put(87, new Integer[]{112,1});
			 songMap.put(88, new Integer[]{113,1});
			 songMap.put(89, new Integer[]{114,1});
			 songMap.put(90, new Integer[]{115,1});
			 songMap.put(91, new Integer[]{116,1});
			 songMap.put(92, new Integer[]{117,1});
			 songMap.put(93, new Integer[]{118,1});
			 songMap.put(94, new Integer[]{119,1});
			 songMap.put(95, new Integer[]{120,1});
			 songMap.put(96, new Integer[]{121,2});
			 songMap.put(97, new Integer[]{123,2});
			 songMap.put(98, new Integer[]{125,1});
			 songMap.put(99, new Integer[]{126,1});
			 songMap.put(100, new Integer[]{127,1});
			 songMap.put(101, new Integer[]{128,1});
			 songMap.put(102, new Integer[]{129,1});
			 songMap.put(103, new Integer[]{130,1});
			 songMap.put(104, new Integer[]{131,1});
			 songMap.put(105, new Integer[]{132,1});
			 songMap.put(106, new Integer[]{133,1});
			 songMap.put(107, new Integer[]{134,1});
			 songMap.put(108, new Integer[]{135,2});
			 songMap.put(109, new Integer[]{137,1});
			 songMap.put(110, new Integer[]{138,1});
			 songMap.put(111, new Integer[]{139,2});
			 songMap.put(112, new Integer[]{141,1});
			 songMap.put(113, new Integer[]{142,1});
			 songMap.put(114, new Integer[]{143,1});
			 songMap.put(115, new Integer[]{144,1});
			 songMap.put(116, new Integer[]{145,1});
			 songMap.put(117, new Integer[]{146,1});
			 songMap.put(118, new Integer[]{147,1});
			 songMap.put(119, new Integer[]{148,1});
			 songMap.put(120, new Integer[]{149,1});
			 songMap.put(121, new Integer[]{150,1});
			 songMap.put(122, new Integer[]{151,1});
			 songMap.put(123, new Integer[]{152,1});
			 songMap.put(124, new Integer[]{153,1});
			 songMap.put(125, new Integer[]{154,1});
			 songMap.put(126, new Integer[]{155,2});
			 songMap.put(127, new Integer[]{157,1});
			 songMap.put(128, new Integer[]{158,2});
			 songMap.put(129, new Integer[]{160,2});
			 songMap.put(130, new Integer[]{162,1});
			 songMap.put(131, new Integer[]{163,1});
			 songMap.put(132, new Integer[]{164,1});
			 songMap.put(133, new Integer[]{165,1});
			 songMap.put(134, new Integer[]{166,1});
			 songMap.put(135, new Integer[]{167,1});
			 songMap.put(136, new Integer[]{168,1});
			 songMap.put(137, new Integer[]{169,1});
			 songMap.put(138, new Integer[]{170,1});
			 songMap.put(139, new Integer[]{171,2});
			 songMap.put(140, new Integer[]{173,1});
			 songMap.put(141, new Integer[]{174,1});
			 songMap.put(142, new Integer[]{175,1});
			 songMap.put(143, new Integer[]{176,1});
			 songMap.put(144, new Integer[]{177,1});
			 songMap.put(145, new Integer[]{178,1});
			 songMap.put(146, new Integer[]{179,1});
			 songMap.put(147, new Integer[]{180,1});
			 songMap.put(148, new Integer[]{181,2});
			 songMap.put(149, new Integer[]{183,1});
			 songMap.put(150, new Integer[]{184,2});
			 // Song 151 is a single page at 186, the last page this table refers to.
			 songMap.put(151, new Integer[]{186,1});
		 }
	}
	 
	/**
	 * Every "%1" in the songBookUrl string resource is replaced by the language code for language id langId,
	 * as returned by Utils.getJWLangFromInt.
	 */
	public static String getSongBookUrl(final Context context,final int langId){
		String jwLang=Utils.getJWLangFromInt(context,langId);
		return context.getString(R.string.songBookUrl).replace("%1", jwLang);
	}
	
	/**
	 * Builds the full path from the external storage root, the FloatingBible folder and the
	 * edition-specific file name for the language whose id is jwLangNative.
	 */
	public String getPDFFile(final int jwLangNative,final int i){
    	// isSongBookAvailable rebuilds the same path; changing the folder here but not there would
    	// make the existence check and the opened file disagree.
    	return Environment.getExternalStorageDirectory()+"/FloatingBible/"+getSongBookFileName(Utils.getLangFromId(context, jwLangNative).getCode());
	}
	
	/**
	 * Song 0 stands for no song and yields page 0 without a lookup. A number outside 1 to 151
	 * finds no entry, so indexing the null result throws NullPointerException.
	 */
	public int getPage(final int song){
		if(song==0){
			return 0;
		}
		// For example, with WITH_PARTITION false at construction, song 20 returns 31.
		return songMap.get(song)[0];
	}
	
	/**
	 * Uses the same guard as getPage and fails the same way on an unknown song.
	 */
	public int getPagesCount(final int song){
		if(song==0){
			return 0;
		}
		// For example, with the partitioned table, song 60 returns 4, covering pages 117 to 120.
		return songMap.get(song)[1];
	}

	
	/**
	 * Reads WITH_PARTITION on every call rather than reusing the flag the constructor saw.
	 */
	public String getSongBookFileName(final String lang){
		final SharedPreferences prefs = context.getSharedPreferences(
				FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
		 boolean withPartition=prefs.getBoolean("WITH_PARTITION", false);
		 
		 if(withPartition){
			return songBookFileName.replace("%1", lang);
		 }
		return songBookFileNameNP.replace("%1", lang);
	}
	
	
	
	/**
	 * Returns 151 for either table, since both fill keys 1 to 151; valid arguments to getPage are
	 * 0 and 1 up to this value.
	 */
	public int getTotalSongs(){
		return songMap.size();
	}
	
	/**
	 * True only if the file for the current edition exists; switching WITH_PARTITION can turn this
	 * false even when the other edition's file is present.
	 */
	public boolean isSongBookAvailable(int jwLangNative){
		String filename = getSongBookFileName(Utils.getLangFromId(context, jwLangNative).getCode());
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/FloatingBible/" + filename);

		// Checks only that the file exists, not that it is a readable PDF.
		return file.exists();
	}

	
}
