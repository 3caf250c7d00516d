/*
 * Builds one fixed set of packed ARGB colour ints for the app's UI (action bar, cell headers,
 * audio player bar, content, page control, separators, search field, buttons and list cells) from
 * a MainViewActivity.Themes value. The constructor stores the Context first and then calls at most
 * one setup method, chosen by the theme. Each setup assigns every colour field from Color
 * constants, Color.rgb literals or colour resources read through ContextCompat.getColor. After
 * that, the getters only return the stored values, and nothing recomputes them later.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

public class ColorScheme {
	/**
	 * Every colour field holds a packed ARGB int and stays 0 (fully transparent) until a setup
	 * method assigns it, which only the constructor triggers.
	 */
	private int actionBarBGColor;
	private int actionBarFGColor;
	private int cellHeaderBGColor;
	private int cellHeaderFGColor;
	private int audioPlayerBarBGColor;
	private int audioPlayerBarFGColor;
	private int contentBGColor;
	private int contentFGColor;
	private int pageControlActiveColor;
	private int pageControlNonActiveColor;
	private int tableViewSeperatorColor;
	private int textFieldHintColor;
	private int searchFieldBGColor;
	private int searchFieldFGColor;
	/**
	 * Kept so the setup methods can resolve colour resources; it must be assigned before any setup
	 * runs.
	 */
	private Context context;
	/**
	 * Records the theme passed in; assigning it later does not change any colour, and no getter
	 * reads it.
	 */
	public MainViewActivity.Themes theme;
	/**
	 * Every setup except setupSepia reads this from the white_actionbar_bg resource, so those
	 * themes share one toggle background.
	 */
	private int toggleButtonBGColor;
	private int defaultCellBGColor;
	private int defaultCellFGColor;
	private int selectedCellBGColor;
	private int selectedCellFGColor;
	private int buttonBGColor;
	private int buttonFGColor;
	private int buttonBorderColor;

	/***************************************************
	 * CONSTRUCTORS
	 ***************************************************/
	public ColorScheme(MainViewActivity.Themes scheme, Context context){
		// Must come before the setup call, because every setup reads this.context through
		// ContextCompat.getColor.
		this.context = context;
		// Themes are compared by identity; a null scheme, or any value without a branch below,
		// runs no setup and leaves every colour at 0.
		this.theme = scheme;

		//Assign colorcode to specifics
		if (scheme == MainViewActivity.Themes.theme3){
			setupTheme3();
		} else if (scheme == MainViewActivity.Themes.blackOnWhite){
			setupBlackOnWhite();
		} else if (scheme == MainViewActivity.Themes.whiteOnBlack){
			setupWhiteOnBlack();
		} else if (scheme == MainViewActivity.Themes.theme4){
			setupTheme4();
		} else if (scheme == MainViewActivity.Themes.theme5){
			setupTheme5();
		} else if (scheme == MainViewActivity.Themes.theme6){
			setupTheme6();
		}
	}
	
	
	
	/***************************************************
	 * SCHEME SETUPS
	 ***************************************************/
	private void setupBlackOnWhite(){
		// Mixes colour resources looked up through the context with fixed Color constants; the
		// search field reuses the content colours, and the buttons reuse the action bar colours.
		contentBGColor = ContextCompat.getColor(this.context,R.color.white_content_bg);
		contentFGColor = ContextCompat.getColor(this.context,R.color.white_content_fg);
		cellHeaderBGColor = Color.LTGRAY;
		cellHeaderFGColor = Color.WHITE;
		audioPlayerBarBGColor = ContextCompat.getColor(this.context,R.color.audio_bg_black_on_white);
		audioPlayerBarFGColor = ContextCompat.getColor(this.context,R.color.white_content_fg);		
		actionBarBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		actionBarFGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_fg);
		pageControlActiveColor = Color.BLACK;
		pageControlNonActiveColor = Color.LTGRAY;
		tableViewSeperatorColor = Color.DKGRAY;
		textFieldHintColor = Color.GRAY;
		searchFieldBGColor = ContextCompat.getColor(this.context,R.color.white_content_bg);
		searchFieldFGColor =ContextCompat.getColor(this.context,R.color.white_content_fg);
		buttonBorderColor = Color.DKGRAY;
		buttonBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		buttonFGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_fg);
		toggleButtonBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		defaultCellBGColor = Color.WHITE;
		defaultCellFGColor = Color.BLACK;
		// Color.rgb forces alpha to 255, so (175, 238, 238) packs to 0xFFAFEEEE.
		selectedCellBGColor = Color.rgb(175, 238, 238);
		selectedCellFGColor = Color.BLACK;
	}
	
	/**
	 * Takes every colour except the inactive page-control and hint colours from sepia resources;
	 * cell headers and selected cells swap the content background and foreground, so they show
	 * inverted content colours.
	 */
	private void setupSepia(){
		contentBGColor = ContextCompat.getColor(this.context,R.color.sepia_content_bg);
		contentFGColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		cellHeaderBGColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		cellHeaderFGColor = ContextCompat.getColor(this.context,R.color.sepia_content_bg);		
		audioPlayerBarBGColor = ContextCompat.getColor(this.context,R.color.audio_bg_sepia);		
		audioPlayerBarFGColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);		
		actionBarBGColor = ContextCompat.getColor(this.context,R.color.sepia_actionbar_bg);		
		actionBarFGColor = ContextCompat.getColor(this.context,R.color.sepia_actionbar_fg);		
		pageControlActiveColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		pageControlNonActiveColor = Color.LTGRAY;	
		tableViewSeperatorColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		textFieldHintColor = Color.GRAY;
		searchFieldBGColor = ContextCompat.getColor(this.context,R.color.sepia_content_bg);
		searchFieldFGColor =ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		buttonBorderColor =  ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		buttonBGColor = ContextCompat.getColor(this.context,R.color.sepia_actionbar_bg);
		buttonFGColor = ContextCompat.getColor(this.context,R.color.sepia_actionbar_fg);
		toggleButtonBGColor = ContextCompat.getColor(this.context,R.color.sepia_actionbar_bg);
		defaultCellBGColor = ContextCompat.getColor(this.context,R.color.sepia_content_bg);
		defaultCellFGColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		selectedCellBGColor = ContextCompat.getColor(this.context,R.color.sepia_content_fg);
		selectedCellFGColor = ContextCompat.getColor(this.context,R.color.sepia_content_bg);
	}

	/**
	 * Built from a few repeated literals: (221, 224, 223) fills the content, search field and
	 * plain cells; (3, 76, 108) is the text, action bar, button and separator colour; (61, 151,
	 * 159) marks cell headers, the active page dot and selected cells.
	 */
	private void setupTheme3(){
		contentBGColor = Color.rgb(221, 224, 223);
		contentFGColor = Color.rgb(3, 76, 108);
		cellHeaderBGColor = Color.rgb(61, 151, 159);
		cellHeaderFGColor = Color.WHITE;
		audioPlayerBarBGColor = Color.rgb(171, 216, 195);		
		audioPlayerBarFGColor = Color.rgb(3, 76, 108);		
		actionBarBGColor = Color.rgb(3, 76, 108);		
		actionBarFGColor = Color.WHITE;		
		pageControlActiveColor = Color.rgb(61, 151, 159);
		pageControlNonActiveColor = Color.rgb(167, 169, 172);	
		tableViewSeperatorColor = Color.rgb(3, 76, 108);
		textFieldHintColor = Color.rgb(109, 110, 113);
		searchFieldBGColor = Color.rgb(221, 224, 223);
		searchFieldFGColor =Color.rgb(3, 76, 108);
		buttonBorderColor =  Color.WHITE;
		buttonBGColor = Color.rgb(3, 76, 108);
		buttonFGColor = Color.WHITE;
		// The only resource lookup in this setup, and the same in theme4 to theme6, which is why
		// those setups still need this.context.
		toggleButtonBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		defaultCellBGColor = Color.rgb(221, 224, 223);
		defaultCellFGColor = Color.rgb(3, 76, 108);
		selectedCellBGColor = Color.rgb(61, 151, 159);
		selectedCellFGColor = Color.WHITE;				
	}		
	
	/**
	 * Pale background (250, 240, 237) with dark text (56, 52, 51); selected cells keep the dark
	 * text and only take the header background (180, 171, 168), whereas theme3 turns selected text
	 * white.
	 */
	private void setupTheme4(){
		contentBGColor = Color.rgb(250, 240, 237);
		contentFGColor = Color.rgb(56, 52, 51);
		cellHeaderBGColor = Color.rgb(180, 171, 168);
		cellHeaderFGColor = Color.WHITE;
		audioPlayerBarBGColor = Color.rgb(180, 171, 168);		
		audioPlayerBarFGColor =  Color.WHITE;		
		actionBarBGColor = Color.rgb(221, 204, 200);		
		actionBarFGColor = Color.rgb(56, 52, 51);		
		pageControlActiveColor = Color.rgb(56, 52, 51);
		pageControlNonActiveColor = Color.WHITE;	
		tableViewSeperatorColor = Color.rgb(180, 171, 168);
		textFieldHintColor = Color.rgb(167, 169, 172);
		searchFieldBGColor = Color.rgb(250, 240, 237);
		searchFieldFGColor =Color.rgb(56, 52, 51);
		buttonBorderColor =  Color.WHITE;
		buttonBGColor = Color.rgb(221, 204, 200);
		buttonFGColor = Color.rgb(56, 52, 51);
		toggleButtonBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		defaultCellBGColor = Color.rgb(250, 240, 237);
		defaultCellFGColor = Color.rgb(56, 52, 51);
		selectedCellBGColor = Color.rgb(180, 171, 168);
		selectedCellFGColor = Color.rgb(56, 52, 51);				
	}	
	
	/**
	 * The action bar (225, 100, 68) and the buttons (255, 100, 86) use different values, while
	 * cell headers and selected cells share (0, 173, 169).
	 */
	private void setupTheme5(){
		contentBGColor = Color.rgb(221, 224, 223);
		contentFGColor = Color.rgb(71, 65, 67);
		cellHeaderBGColor = Color.rgb(0, 173, 169);
		cellHeaderFGColor = Color.WHITE;
		audioPlayerBarBGColor = Color.rgb(194, 202, 200);		
		audioPlayerBarFGColor =  Color.WHITE;		
		actionBarBGColor = Color.rgb(225, 100, 68);		
		actionBarFGColor = Color.WHITE;		
		pageControlActiveColor = Color.rgb(71, 65, 67);
		pageControlNonActiveColor = Color.WHITE;	
		tableViewSeperatorColor = Color.WHITE;
		textFieldHintColor = Color.rgb(109, 110, 113);
		searchFieldBGColor = Color.rgb(221, 224, 223);
		searchFieldFGColor =Color.rgb(71, 65, 67);
		buttonBorderColor =  Color.WHITE;
		buttonBGColor = Color.rgb(255, 100, 86);
		buttonFGColor = Color.WHITE;
		toggleButtonBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		defaultCellBGColor = Color.rgb(221, 224, 223);
		defaultCellFGColor = Color.rgb(71, 65, 67);
		selectedCellBGColor = Color.rgb(0, 173, 169);
		selectedCellFGColor = Color.WHITE;				
	}		
	
	/**
	 * Buttons reuse the action bar colour (119, 138, 170), selected cells reuse the header colour
	 * (184, 185, 215), and the audio bar background (194, 202, 200) matches theme5.
	 */
	private void setupTheme6(){
		contentBGColor = Color.rgb(229, 228, 242);
		contentFGColor = Color.rgb(25, 53, 89);
		cellHeaderBGColor = Color.rgb(184, 185, 215);
		cellHeaderFGColor = Color.WHITE;
		audioPlayerBarBGColor = Color.rgb(194, 202, 200);		
		audioPlayerBarFGColor =  Color.rgb(25, 53, 89);		
		actionBarBGColor = Color.rgb(119, 138, 170);		
		actionBarFGColor = Color.WHITE;		
		pageControlActiveColor = Color.rgb(25, 53, 89);
		pageControlNonActiveColor = Color.WHITE;	
		tableViewSeperatorColor = Color.WHITE;
		textFieldHintColor = Color.rgb(109, 110, 113);
		searchFieldBGColor = Color.rgb(229, 228, 242);
		searchFieldFGColor =Color.rgb(25, 53, 89);
		buttonBorderColor =  Color.WHITE;
		buttonBGColor = Color.rgb(119, 138, 170);
		buttonFGColor = Color.WHITE;
		toggleButtonBGColor = ContextCompat.getColor(this.context, R.color.white_actionbar_bg);
		defaultCellBGColor = Color.rgb(229, 228, 242);
		defaultCellFGColor = Color.rgb(25, 53, 89);
		selectedCellBGColor = Color.rgb(184, 185, 215);
		selectedCellFGColor = Color.WHITE;				
	}		
	
	/**
	 * Dark counterpart of setupBlackOnWhite: content and action bar colours come from the black_*
	 * resources, and the search field uses DKGRAY instead of the content background.
	 */
	private void setupWhiteOnBlack(){
		contentBGColor = ContextCompat.getColor(this.context,R.color.black_content_bg);
		contentFGColor = ContextCompat.getColor(this.context,R.color.black_content_fg);
		cellHeaderBGColor = Color.DKGRAY;
		cellHeaderFGColor = Color.WHITE;
		audioPlayerBarBGColor = ContextCompat.getColor(this.context,R.color.audio_bg_white_on_black);		
		audioPlayerBarFGColor = ContextCompat.getColor(this.context,R.color.black_content_fg);		
		actionBarBGColor = ContextCompat.getColor(this.context,R.color.black_actionbar_bg);		
		actionBarFGColor = ContextCompat.getColor(this.context,R.color.black_actionbar_fg);		
		pageControlActiveColor = Color.WHITE;
		pageControlNonActiveColor = Color.DKGRAY;	
		tableViewSeperatorColor = Color.LTGRAY;
		textFieldHintColor = Color.GRAY;
		searchFieldBGColor = Color.DKGRAY;
		searchFieldFGColor =ContextCompat.getColor(this.context,R.color.black_content_fg);
		buttonBorderColor =  Color.LTGRAY;
		buttonBGColor = ContextCompat.getColor(this.context,R.color.black_actionbar_bg);
		buttonFGColor = ContextCompat.getColor(this.context,R.color.black_actionbar_fg);
		toggleButtonBGColor = ContextCompat.getColor(this.context,R.color.white_actionbar_bg);
		defaultCellBGColor = Color.BLACK;
		defaultCellFGColor = Color.WHITE;
		selectedCellBGColor = Color.DKGRAY;
		selectedCellFGColor = Color.WHITE;
	}
	

	/***************************************************
	 * GETTERS
	 ***************************************************/	
	public int getActionBarBGColor(){
		// Getters return the stored int with no fallback, so a scheme built without a matching
		// setup returns 0 from each of them.
		return this.actionBarBGColor;
	}

	public int getActionBarFGColor(){
		return this.actionBarFGColor;
	}
	
	public int getAudioPlayerBarBGColor(){
		return this.audioPlayerBarBGColor;
	}
	
	public int getAudioPlayerBarFGColor(){
		return this.audioPlayerBarFGColor;
	}	

	public int getButtonBGColor(){
		return this.buttonBGColor;
	}
	
	public int getButtonBorderColor(){
		return this.buttonBorderColor;
	}
	
	public int getButtonFGColor(){
		return this.buttonFGColor;
	}
	
	public int getCellHeaderBGColor(){
		return this.cellHeaderBGColor;
	}
	
	public int getCellHeaderFGColor(){
		return this.cellHeaderFGColor;
	}	
	
	public int getContentBGColor(){
		return this.contentBGColor;		
	}
	
	public int getContentFGColor(){
		return this.contentFGColor;		
	}
	
	public int getDefaultCellBGColor(){
		return this.defaultCellBGColor;
	}
	
	public int getDefaultCellFGColor(){
		return this.defaultCellFGColor;
	}
	
	public int getPageControlActiveColor(){
		return this.pageControlActiveColor;
	}
	
	public int getPageControlNonActiveColor(){
		return this.pageControlNonActiveColor;
	}
	
	public int getSearchFieldBGColor(){
		return this.searchFieldBGColor;
	}
	
	public int getSearchFieldFGColor(){
		return this.searchFieldFGColor;
	}
	
	public int getSelectedCellBGColor(){
		return this.selectedCellBGColor;
	}
	
	public int getSelectedCellFGColor(){
		return this.selectedCellFGColor;
	}
	
	public int getTableViewSeperatorColor(){
		return this.tableViewSeperatorColor;
	}
	
	public int getTextFieldHintColor(){
		return this.textFieldHintColor;
	}	

	/**
	 * The same resource colour for every theme except sepia, as assigned in the setup methods.
	 */
	public int getToggleButtonBGColor(){		
		return this.toggleButtonBGColor;
	}	
	
}
