import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen{  
	private boolean started = false;
	private boolean firstRun = true;
	private boolean passShown = false;
	private boolean failShown = false;
	private boolean changeStage = false;
	private boolean menuShown = false;
	private boolean volumeShown = false;
	private boolean accountShown = false;
	private boolean fxMode = false;
	private boolean endShown = false;
	private boolean countdownShown = false;
	public MidiPlayer fxMidi;
	public MidiPlayer boxSound;
	public MidiPlayer fxUp;
	public MidiPlayer fxDown;
	public MidiPlayer gameSound;
	public MidiPlayer passSound;
	public MidiPlayer failSound;
	private Sprite endGame,cartoon,title_menu,blockShadow,volBg,volSlider;
	private Sprite[] handBlock;
	private short console = 0,yCoord = 0,volumeLevel;
	private boolean keyLocked = false;
	private Sprite slideSprite,stageTv;
	private byte[][] board;
	private Sprite[] Tower_F;
	private int ptime = 0,ptime1 = 0,fstage = 0,tstage = 0,tier = 0,kpad = 0,mtime = 0;
	private int auxTimer = 0,auxCounter = 0,auxDelay = 0;
	private int ttime = 189,camera = 0,dalet = 0,timer = 0;
	private short state = 0;

	 /**
	  * States 0 to 4 differ only in which stage tune is stopped. A cleared board wins over a
	  * timeout, and each outcome flag is raised only when changeStage is false and camera and
	  * dalet are both 0.
	  */
	 private void updateState() {
	    	// Both operands of & are always evaluated, so slideSprite and stageTv must be non-null
	    	// whenever this runs, even while camera is below 2.
	    	if((camera>=2)&(slideSprite.getX()==(134+stageTv.getWidth()))) stageTv.setPosition(140,265);
	    	
			if(state == 0){
				// the stage is cleared when every cell is empty (0) or done (2)
				boolean zc = true;
				
				// The inner bound uses board[0].length for every row, so board must be
				// rectangular. An empty board skips both loops and counts as cleared.
				for(int z=0;z<board.length;z++){
					for(int zc1=0;zc1<board[0].length;zc1++){
						if((board[z][zc1]!=2)&(board[z][zc1]!=0))zc = false;
					
					}
					
				}
				
				if(zc){				
					fxMode = true;
					
					mtime = 0;
					
					// The music swap happens only when tstage is exactly 1. Any other value leaves
					// the current players untouched, while fxMode and mtime are still set on every
					// call.
					if(tstage==1){
						
						// The stage player is closed and nulled before the pass tune is built.
						// Nulling it means a repeat call cannot close it twice.
						soundOff();
						
						if(fxMidi != null){
							fxMidi.close();
							fxMidi = null;
						}
						
						// A collection is requested after the stage player is dropped and before
						// the pass tune is allocated.
						System.gc();
						
						initPassMusic();
						
					}
					
					if((!changeStage)&(camera == 0)&(dalet==0))passShown = true;
					
					
				}else{
				
						// A timeout is checked only while some cell is neither 0 nor 2. A board
						// cleared on the last tick therefore counts as a pass.
						if( ttime == 0 ){
							
						
								mtime = 0;
												
								// The fail tune replaces the stage tune only when fstage is
								// exactly 1.
								if(fstage == 1){
									
									if(fxMidi != null){
										fxMidi.close();
										fxMidi = null;
									}
								
									initFailMusic();
									
									System.gc();
									
								}
								
								if((!changeStage)&(camera == 0)&(dalet==0))failShown = true;
								
						}
						
						}
				
			
			}else if(state == 1){
				
			
				boolean zc = true;
				
				for(int z=0;z<board.length;z++){
					for(int zc1=0;zc1<board[0].length;zc1++){
						if((board[z][zc1]!=2)&(board[z][zc1]!=0))zc = false;
					
					}
					
				}
				
				if(zc){				
					fxMode = true;
					
					mtime = 0;
					
					if(tstage==1){
						
						soundOff();
						
						if(boxSound != null){
							boxSound.close();
							boxSound = null;
						}
						
						initPassMusic();
						
					}
					
					if((!changeStage)&(camera == 0)&(dalet==0))passShown = true;
					
					
				}else{
				
						if( ttime == 0 ){
							
						
								mtime = 0;
												
								if(fstage == 1){
									
									if(boxSound != null){
										boxSound.close();
										boxSound = null;
									}
								
									initFailMusic();
									
								}
								
								if((!changeStage)&(camera == 0)&(dalet==0))failShown = true;
								
						}
						
						}
				
			
			}else if(state == 2){
			
				
				
				boolean zc = true;
				
				for(int z=0;z<board.length;z++){
					for(int zc1=0;zc1<board[0].length;zc1++){
						if((board[z][zc1]!=2)&(board[z][zc1]!=0))zc = false;
					
					}
					
				}
				
				if(zc){				
					fxMode = true;
					
					mtime = 0;
					
					if(tstage==1){
						
						soundOff();
						
						if(fxUp != null){
							fxUp.close();
							fxUp = null;
						}
						
						initPassMusic();
						
					}
					
					if((!changeStage)&(camera == 0)&(dalet==0))passShown = true;
					
					
				}else{
				
						if( ttime == 0 ){
							
						
								mtime = 0;
												
								if(fstage == 1){
									
									if(fxUp != null){
										fxUp.close();
										fxUp = null;
									}
								
									initFailMusic();
									
								}
								
								if((!changeStage)&(camera == 0)&(dalet==0))failShown = true;
								
						}
						
						}
				
			
			
			}else if(state == 3){
			
				
				
				boolean zc = true;
				
				for(int z=0;z<board.length;z++){
					for(int zc1=0;zc1<board[0].length;zc1++){
						if((board[z][zc1]!=2)&(board[z][zc1]!=0))zc = false;
					
					}
					
				}
				
				if(zc){				
					fxMode = true;
					
					mtime = 0;
					
					if(tstage==1){
						
						soundOff();
						
						if(fxDown != null){
							fxDown.close();
							fxDown = null;
						}
						
						initPassMusic();
						
					}
					
					if((!changeStage)&(camera == 0)&(dalet==0))passShown = true;
					
					
				}else{
				
						if( ttime == 0 ){
							

								mtime = 0;
												
								if(fstage == 1){
									
									if(fxDown != null){
										fxDown.close();
										fxDown = null;
									}
								
									initFailMusic();
									
								}
								
								if((!changeStage)&(camera == 0)&(dalet==0))failShown = true;
								
						}
						
						}
				
			
			
			}else if(state == 4){
		
				
				
				boolean zc = true;
				
				for(int z=0;z<board.length;z++){
					for(int zc1=0;zc1<board[0].length;zc1++){
						if((board[z][zc1]!=2)&(board[z][zc1]!=0))zc = false;
					
					}
					
				}
				
				if(zc){				
					fxMode = true;
					
					mtime = 0;
					
					if(tstage==1){
						
						soundOff();
						
						if(gameSound != null){
							gameSound.close();
							gameSound = null;
						}
						
						initPassMusic();
						
					}
					
					if((!changeStage)&(camera == 0)&(dalet==0))passShown = true;
					
					
				}else{
				
						if( ttime == 0 ){
							
						
								mtime = 0;
												
								if(fstage == 1){
									
									if(gameSound != null){
										gameSound.close();
										gameSound = null;
									}
								
									initFailMusic();
									
								}
								
								if((!changeStage)&(camera == 0)&(dalet==0))failShown = true;
								
						}
						
						}
				
			
		
			}
					
			// In states 6 and 7, each yCoord from 0 to 4 places Tower_F[14] about 11 px left of
			// and above Tower_F[8], for example (62,103) against (51,92). Any other yCoord leaves
			// both where they were.
			if((state == 6)|(state == 7)){
				
				
				if(yCoord == 0){
				
					Tower_F[8].setPosition(62,103);
					Tower_F[14].setPosition(51,92);

				}else if(yCoord == 1){
					
					Tower_F[8].setPosition(69,124);
					Tower_F[14].setPosition(58,114);
				
				}else if(yCoord == 2){
					
					Tower_F[8].setPosition(77,143);
					Tower_F[14].setPosition(66,132);
				
				}else if(yCoord == 3){
					
					Tower_F[8].setPosition(84,162);
					Tower_F[14].setPosition(73,151);
				
				}else if(yCoord == 4){
					
					Tower_F[8].setPosition(90,180);
					Tower_F[14].setPosition(79,169);
				
				}
			}else if(state == 8){
				
				// The console values 0 to 5 match the six sprites in handBlock. Any other value
				// moves nothing.
				if(console==0){
					
					handBlock[console].setPosition(34,66);
				
				}else if(console==1){
					
					handBlock[console].setPosition(35,57);
				
				
				}else if(console==2){
					
					handBlock[console].setPosition(35,65);
				
				
				}else if(console==3){
					
					handBlock[console].setPosition(35,61);
				
				
				}else if(console==4){
					
					handBlock[console].setPosition(37,64);
				
				
				}else if(console==5){
					
					handBlock[console].setPosition(36,73);
				
				
				}
			
			}
			
	}
	 
	 /**
	  * Only these counters restart. ttime, the aux counters and the display flags keep their
	  * values.
	  */
	 private void resetCounters(){
		 tier = 0;
		 kpad = 0;
		 mtime = 0;
		 ptime = 0;
		 ptime1 = 0;
		 timer = 0;
		 fstage = 0;
		 tstage = 0;
	 }
	
	private void initMusic1() {
	
		fxMidi = new MidiPlayer("/sounds/game1.mid",
                "audio/midi");
		
		// Stage tunes set looping as well as setLoops(1). The pass and fail tunes set only
		// setLoops(1).
		fxMidi.looping = true;
		
		fxMidi.setVolume(MusicSettingCanvas.getVolume());
		
		fxMidi.setLoops(1);
	
	} 
	private void initMusic2() {
	
		boxSound = new MidiPlayer("/sounds/game2.mid",
                "audio/midi");
		
		boxSound.looping = true;
		
		boxSound.setVolume(MusicSettingCanvas.getVolume());
		
		boxSound.setLoops(1);
	
	} 
	private void initMusic3() {
		
		fxUp = new MidiPlayer("/sounds/game3.mid",
                "audio/midi");
		
		fxUp.looping = true;
		
		fxUp.setVolume(MusicSettingCanvas.getVolume());
		
		fxUp.setLoops(1);
	
	} 
	private void initMusic4() {
	
		fxDown = new MidiPlayer("/sounds/game4.mid",
                "audio/midi");
		
		fxDown.looping = true;
		
		fxDown.setVolume(MusicSettingCanvas.getVolume());
		
		fxDown.setLoops(1);
	
	} 
	private void initMusic5() {
		
		gameSound = new MidiPlayer("/sounds/game5.mid",
                "audio/midi");
		
		gameSound.looping = true;
		
		gameSound.setVolume(MusicSettingCanvas.getVolume());
		
		gameSound.setLoops(1);
	
	} 
	private void initPassMusic() {
		
		passSound = new MidiPlayer("/sounds/pass.mid",
                "audio/midi");
		
		passSound.setVolume(MusicSettingCanvas.getVolume());
		
		passSound.setLoops(1);
	
	} 
	private void initFailMusic() {
		
		failSound = new MidiPlayer("/sounds/fail.mid",
                "audio/midi");
		
		failSound.setVolume(MusicSettingCanvas.getVolume());
		
		failSound.setLoops(1);
	
	} 	
	private void loadMenuImages(){
		try{
						
			cartoon = new Sprite(Image.createImage("/image/cartoon.png"));
			title_menu = new Sprite(Image.createImage("/image/game_menu_3.png"));
		
			volBg = new Sprite(Image.createImage("/image/volume.png"));
			// The slider strip is cut into 6x10 frames.
			volSlider = new Sprite(Image.createImage("/image/volume_bar.png"),6,10);						
			
			System.gc();
		
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
	
				// The positioning below sits outside the try block, so it needs every sprite
				// loaded above to exist. Centring on (120,160) means a 200 px wide image gets x =
				// 20.
				cartoon.setPosition(120-(cartoon.getWidth()/2),160-(cartoon.getHeight()/2));
				
				title_menu.setPosition(94,87);
			
				// Tower_F[8] is centred using cartoon's size, not its own, so it lands on the
				// cartoon's top-left corner. Tower_F needs at least 25 slots, because index 24 is
				// filled elsewhere.
				Tower_F[8].setPosition(120-(cartoon.getWidth()/2),160-(cartoon.getHeight()/2));
				
				// volume is kept as 0..100, shown in steps of 20
				volumeLevel = (short)(MusicSettingCanvas.getVolume()/20);
				
				// A volume of 75 gives level 3 and 100 gives 5. Any result outside 0..5 is forced
				// to 5, the full bar.
				if((volumeLevel>5)||(volumeLevel<0))volumeLevel=5;
				
				volBg.setPosition(120-(volBg.getWidth()/2),160-(volBg.getHeight()/2));
				
	}
	private void loadAccountImages(){
		// There are six sprites, one for each console value 0 to 5 used in state 8.
		handBlock = new Sprite[6];
		try{
						
				blockShadow = new Sprite(Image.createImage("/image/title_account.png"));					
				handBlock[0] = new Sprite(Image.createImage("/image/account_1.png"));
				handBlock[1] = new Sprite(Image.createImage("/image/account_2.png"));
				handBlock[2] = new Sprite(Image.createImage("/image/account_3.png"));
				handBlock[3] = new Sprite(Image.createImage("/image/account_4.png"));					
				handBlock[4] = new Sprite(Image.createImage("/image/account_5.png"));
				handBlock[5] = new Sprite(Image.createImage("/image/account_6.png"));
				
							
				System.gc();
		
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
	
	
				blockShadow.setPosition(120-(blockShadow.getWidth()/2),160-(blockShadow.getHeight()/2));
				// This matches the state 8 position for console 0, so the first frame is placed
				// before updateState runs.
				handBlock[0].setPosition(34,66);				
			
	}
	private void loadGameImages1(){
		
		try{
			// Board pieces use 27x27 frames. Blast and ban effects use 50x50 frames, and fume uses
			// 70x70.
			Tower_F[3] = new Sprite(Image.createImage("/image/frame_rock_fire.png"),27,27);
			Tower_F[15] = new Sprite(Image.createImage("/image/frame_flank.png"),27,27);
			Tower_F[16] = new Sprite(Image.createImage("/image/frame_up_down.png"),27,27);
			
			Tower_F[17] = new Sprite(Image.createImage("/image/blast.png"),50,50);
			
			Tower_F[24] = new Sprite(Image.createImage("/image/frame_0.png"),27,27);
			System.gc();
	
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
		
	}
	private void loadCountdownImages(){
		
		try{
			Tower_F[18] = new Sprite(Image.createImage("/image/countdown1.png"));
			Tower_F[19] = new Sprite(Image.createImage("/image/countdown2.png"));
			Tower_F[20] = new Sprite(Image.createImage("/image/countdown3.png"));
			Tower_F[21] = new Sprite(Image.createImage("/image/countdown4.png"));
			Tower_F[22] = new Sprite(Image.createImage("/image/countdown5.png"));
			
			Tower_F[23] = new Sprite(Image.createImage("/image/frame_block.png"),27,27);
	
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images4"); }
		
	}
	private void loadEndImage(){
		
		try{
			endGame = new Sprite(Image.createImage("/image/end.png"));
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images!"); }
			
			endGame.setPosition(120-(endGame.getWidth()/2),160-(endGame.getHeight()/2));
		
	}
	private void loadGameImages2(){

		
		try{

			Tower_F[9] = new Sprite(Image.createImage("/image/fume.png"),70,70);										
			Tower_F[10] = new Sprite(Image.createImage("/image/frame_blue_ban.png"),50,50);
			Tower_F[11] = new Sprite(Image.createImage("/image/frame_green_ban.png"),50,50);
			Tower_F[12] = new Sprite(Image.createImage("/image/frame_purple_ban.png"),50,50);
			Tower_F[13] = new Sprite(Image.createImage("/image/frame_ice_ban.png"),50,50);
		
			
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images4"); }
			
					
	}

}
