/*
 * Provides UI text from a fixed table: each public constant is a column index into TEXTS, and
 * getString picks the language row from the microedition.locale system property, falling back to
 * English. Menus compare displayed labels with getString results, so both sides must go through
 * this method with the same id.
 */
package com.valnezo.yukon;

public class Strings
{
	/**
	 * A locale's position here is its row in TEXTS, so en is row 0 and fr is row 1. Matching is
	 * exact, so a value such as fr-FR or en-US finds no entry and falls back to row 0.
	 */
	private static final String[] LOCALES = { "en", "fr" };         

        /**
         * Each id is the position of its text inside every TEXTS row, so the ids run 0 to 34
         * without gaps and every row needs one entry per id in the same order; adding a text means
         * adding a constant and a string in every row.
         */
        public static final int    uiNew                    = 0;
        public static final int    uiOptions                = 1;
        public static final int    uiInstructions           = 2;
        public static final int    uiAbout                  = 3;
        /**
         * MainMenu inserts and removes this label at index 0 and detects it by its text, so it
         * must differ from every other main menu label.
         */
        public static final int    uiContinue               = 4;
        /**
         * InfoForm builds both its back and its ok command from this label.
         */
        public static final int    uiBack                   = 5;
        public static final int    uiMore                   = 6;
        /**
         * Used both as the main menu exit command label and as its last list item; MainMenu saves
         * and quits on either.
         */
        public static final int    uiExit                   = 7;
        public static final int    uiLevel                  = 8;
        public static final int    uiSound                  = 9;
	public static final int    uiSoundVibrate           = 10;
	public static final int    uiGameName               = 11;
	public static final int    uiBeginner               = 12;
	public static final int    uiMiddle                 = 13;
	public static final int    uiHard                   = 14;
	public static final int    uiOn                     = 15;
	/**
	 * VolumeMenu shows its confirmation text by adding its list index 0-3 to this id, so Off,
	 * Quiet, Medium and Loud must stay at consecutive ids 16 to 19 in that order; choosing index 2
	 * shows id 18, Medium.
	 */
	public static final int    uiSoundOff               = 16;
        public static final int    uiSoundQuiet             = 17;
	/**
	 * These two are declared out of order, but only the values decide the table slot: Medium is 18
	 * and Loud is 19, matching the row order.
	 */
	public static final int    uiSoundLoud              = 19;
	public static final int    uiSoundMedium            = 18;
        public static final int    uiSoundSide              = 20;
        public static final int    uiSoundFirst             = 21;
	public static final int    uiSoundSecond            = 22;
	public static final int    uiPresentsText           = 23;
	public static final int    uiDemoVersionText        = 24;
        public static final int    uiYouWonText             = 25;
        public static final int    uiYouLostText            = 26;
        public static final int    uiYouTiedText            = 27;
	/**
	 * The instructions and about texts are long strings with embedded newline characters, shown as
	 * the content of an InfoForm.
	 */
	public static final int    uiInstructionsText       = 28;
        public static final int    uiAboutText              = 29;
        public static final int    uiDraw                   = 30;
        public static final int    uiDrawOne                = 31;
        public static final int    uiDrawThree              = 32;
        public static final int    uiDemoVersionText1       = 33;
        public static final int    uiDemoVersionExpired     = 34;
        
	/**
	 * One row per language, read as TEXTS[language][id]; an id outside 0-34 makes getString throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[][] TEXTS = {
            
         {
             /* English (en) */

             /*uiNew                 */  "New game",
             /*uiOptions             */  "Options",
             /*uiInstructions        */  "Instructions",
             /*uiAbout               */  "About",
             /*uiContinue            */  "Continue",
             /*uiBack                */  "Back",
             /*uiMore                */  "More",
             /*uiExit                */  "Exit",
             /*uiLevel               */  "Level",
             /*uiSound               */  "Sounds",
	     /*uiSoundVibrate        */  "Shakes",
	     /*uiGameName            */  "Yukon Solitaire",
	     /*uiBeginner            */  "Beginner",
	     /*uiMiddle              */  "Intermediate",
	     /*uiHard                */  "Expert",
	     /*uiOn                  */  "On",
	     /*uiSoundOff            */  "Off",
             /*uiSoundQuiet          */  "Quiet",
             /*uiSoundMedium         */  "Medium",
	     /*uiSoundLoud           */  "Loud",
	     /*uiSoundSide           */  "Choose side",
	     /*uiSoundFirst          */  "Move first",
	     /*uiSoundSecond         */  "Move second",
	     /*uiPresentsText        */  "Presents",

             /*uiDemoVersionText     */  "Trial Version",

             /*uiYouWonText          */  "You have won!",
	     /*uiYouLostText         */  "You have lost!",
	     /*uiYouTiedText         */  "Game is drawn",

        /*uiInstructionsText    */  "OBJECTIVE\nThe object of Yukon Solitaire is to move all the cards to the foundations.\nLAYOUT\nThe game area consists of seven tableau piles (middle) and four foundation piles (right side), initially empty.\nRULES\n- Each foundation accepts cards of the same suit in ascending order (Ace to King) only .\n- Cards can be played onto the tableaux if they are one rank below and of a different color than the topmost card of the pile.\n- When four foundation piles are built, you win the game.\nMOVING CARDS\n- Using 5-way navigator to move cards: press down the 5-way navigator to pick up the cards you desire to move. Then use 5-way navigator to drag the cards to desired location. Finally, press down 5-way navigator again to drop the cards.\n- Using stylus to move cards: drag the cards to a desired location.\nSTRATEGIES\nTo get all cards face-up as soon as possible.\nMORE INFO\nTo get support or find more games from Kestrel Games, go to www.kestrelgames.example.",

             /*uiAboutText           */  "Yukon Solitaire\nVersion 1.0\n(c) Kestrel Games 2004.\n\nKestrelGames.example",
             
             /*uiDraw               */  "Draw",
             /*uiDrawOne            */  "Draw one card",
             /*uiDrawThree          */  "Draw three cards",

             /*uiDemoVersionText1     */  "This demo version",
             /*uiDemoVersionExpired   */  "is expired"},

         {
             /* French (fr) */

             /*uiNew                 */  "Nouveau jeu",
             /*uiOptions             */  "Param\u732btres",
             /*uiInstructions        */  "Instructions",
             /*uiAbout               */  "\u810c propos",
             /*uiContinue            */  "Continuer",
             /*uiBack                */  "Retour",
             /*uiMore                */  "Suite",
             /*uiExit                */  "Sortir",
             /*uiLevel               */  "Niveau",
             /*uiSound               */  "Sons",
	     /*uiSoundVibrate        */  "Vibrations",
	     /*uiGameName            */  "Yukon solitaire",
	     /*uiBeginner            */  "D?butant",
	     /*uiMiddle              */  "interm?diare",
	     /*uiHard                */  "Avanc?",
	     /*uiOn                  */  "Ouvert",
	     /*uiSoundOff            */  "?teint",
             /*uiSoundQuiet          */  "Sourdine",
             /*uiSoundMedium         */  "Moyen",
	     /*uiSoundLoud           */  "Fort",
	     /*uiSoundSide           */  "Choisir un c?t??",
	     /*uiSoundFirst          */  "Bouger en premier",
	     /*uiSoundSecond         */  "Bouger en second",
	     /*uiPresentsText        */  "Pr?sente",
            
             /*uiDemoVersionText     */  "Version d'essai",
             /*uiYouWonText          */  "Vous avez gagn?!",
	     /*uiYouLostText         */  "Vous avez perdu!",
	     /*uiYouTiedText         */  "Match nul",

        /*uiInstructionsText    */  "OBJECTIF\nL'objectif de Yukon Solitaire est de dplacer toutes les cartes aux bases.\nDISPOSITION\nLe secteur de jeu se compose de sept piles de tableaux (au milieu) et de quatre piles de base (c?t?? droit), compl??tement vides.\nR?GLES\n- Chaque base accepte des cartes du m??me costume dans l'ordre croissant (de l??as  jusqu??au roi) seulement.\n- Des cartes peuvent ??tre jou??es sur les tableaux, si elles sont en un grade en dessous et d'une couleur diff??rente que la carte le plus ??lev?? de la pile.\n- Quand quatre piles de base sont construites, vous gagnez le jeu.\nLES COMMANDES DES CARTES\n- Employer le navigateur des mani\u732bres pour d\u951aplacer des carts: Appuyez le navigateur ?? 5 mani??res ou le touche 5 pour prendre les cartes que vous d??sirez vous d??placer. Puis, appuyez le navigateur ?? 5 mani??res ou utilisez les touches 2,4,6 et 8 pour tra?ner les cartes ?? l'endroit d??sir??. En conclusion, appuyez le navigateur ?? 5 mani??res ou la touche 5 encore pour laisser tomber les cartes.\nSTRAT?GIE\n- Employer le stylus pour d\u8305placer des cartes: tra\u536fnez les cartes \u813f un endroit con\u83bdu.Essayez d??obtenir toutes les cartes r??ceptrices aussit?t que possible.\nPLUS D??INFORMATION\nPour obtenir de support ou plus de jeux, nous vous invitons ?? visiter notre site d??Internet qui est  www.kestrelgames.example.\n",
        
             /*uiAboutText           */  "Yukon Solitaire\nVersion 1.0\n\n\n(c) Kestrel Games 2003.",
             
             /*uiDraw               */  "Draw",
             /*uiDrawOne            */  "Draw one card",
             /*uiDrawThree          */  "Draw three cards",

             /*uiDemoVersionText1     */  "Cette version d'essai",
             /*uiDemoVersionExpired   */  "a expir\u00e9"
}
         
         };

	public static String getString( int textId )
	{
		// The property is read again on every call rather than cached, so the text follows its
		// current value.
		String locale = System.getProperty( "microedition.locale" );
		
		// A missing property is replaced so that equals can be called below without a null check;
		// it matches neither locale, so English is used.
		if ( locale == null ) {
			locale = "";
		}

		int index = -1;

		for ( int i = 0; i < LOCALES.length; i++ ) {
			if ( locale.equals( LOCALES[ i ] ) ) {
				index = i;
				break;
			}
		}

		// No match leaves index at -1, which is not a valid row, so row 0 is used instead.
		if ( index == -1 ) {
			return TEXTS[ 0 ][ textId ];
		}
		else {
			return TEXTS[ index ][ textId ];
		}
	}
}
