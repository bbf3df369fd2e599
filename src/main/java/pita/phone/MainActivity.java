/*
 * Runs the phone side of a drawing controller. It builds the fragment pages, reads gravity and
 * gyroscope events, runs a periodic network task and handles audio recording and playback. The two
 * sensor listeners turn readings into tilt angles (angle) and a pointer position (gypos). The
 * button and dialog handlers record each user choice as codes in public fields, mainly val_mode,
 * and also val_stroke, val_color, val_background and val_template. Transfer, Receiver, ChangeView
 * and the helper threads are each built with this activity. onSet finds or takes the server
 * address, starts a Receiver, opens transfer and switches pages. onCreate builds everything,
 * onStart starts svThr, onResume registers the sensors, and onPause unregisters them and then ends
 * the process through onStop.
 */
package pita.phone;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Timer;

import pita.phone.net.Receiver;
import pita.phone.net.Transfer;
import pita.phone.thread.Broadcast;
import pita.phone.thread.SetViewOnce;
import pita.phone.thread.WaitServer;
import pita.phone.view.ColorPickerDialog;
import pita.phone.view.MyViewPager;
import pita.phone.voice.AudioRecordWav;
import pita.phone.voice.Voice;

public class MainActivity extends ActionBarActivity{
		
	Context context;
	ColorPickerDialog dialog;
	EditText tarIP;
	
	/**
	 * Picks the target onSet gives cv when it goes straight to drawing: 0 gives cv.tar = 3, any
	 * other value gives 4.
	 */
	public int hitmode = 0;
	public int quickMode = 1;
	/**
	 * Set to 0 when onSet shows the learning page and to 1 when it goes straight to the drawing
	 * page.
	 */
	public int seted;
	public int learnMode = 1; // 0: fixed scale, 1: self-learning scale
	public int setMode = 1;	  // 0: static,     1: broadcast
	/**
	 * planeMode is 1 while the plane page is showing, and the gyroscope listener then pins gypos
	 * to currX/currY. screenMode becomes 1 only after onSet succeeds. Plane toggles are ignored
	 * while it is 0, and menu item 1 sets it back to 0.
	 */
	public int planeMode,screenMode;
	
	public int planeType = 1;
	public int eraserSize = 3;
	
	public GestureDetector detector;
	WifiManager.MulticastLock lock;
	public Transfer transfer;
	Timer repeat_clock;
	public Receiver receiver;
	public ChangeView cv;
	
	Voice voiceGadget;
	
	AudioRecordWav ARW;
	
	WaitServer wsThr;
	Broadcast bcThr;
	SetViewOnce svThr;
	
	SensorManager aSensorManager, gSensorManager;
	Sensor gyroscopeSensor;
    Sensor accelerometerSensor;
    boolean accelerometerPresent, gyroscopePresent;
    /**
     * Sensor timestamps are in nanoseconds, so multiplying by this gives seconds: 20,000,000 ns ×
     * NS2S = 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    long timestamp1;
    /**
     * Time of the previous gyroscope event. 0 means no event has arrived yet, so the first event
     * only records its time and integrates nothing.
     */
    float timestamp2;
    /**
     * Time at which the gravity listener last called cv.changeImg.
     */
    float timestamp3;
    int decflag;
    /**
     * Copy of angle[1] integrated from the gyroscope's y rate. It replaces angle[1] only during
     * fast rotation and is otherwise reset to the gravity value, so drift does not build up.
     */
    float spangle;
    
    /**
     * Gain on the integrated y rotation: 1.05 adds 5% to each step, e.g. 1 rad/s over 0.02 s adds
     * 0.021 rad instead of 0.02.
     */
    float tolerance = 1.05f;
    /**
     * angle[1] is the roll from gravity, or from the gyroscope during fast motion. angle[0] and
     * angle[2] are integrated from gyroscope rates and set back to 0 by initialize.
     */
    public float angle[] = new float[3]; //0: x, 1: y, 2: z
    /**
     * Pointer position derived from the angles; only elements 0 and 1 are written in this class.
     */
    public float gypos[] = new float[3]; 
    /**
     * Latest gravity components: grav[0] is the x axis and grav[1] is the z axis.
     */
    public float grav[]  = new float[2];
    /**
     * Pointer position captured when the plane page opens; gypos is held at these values while
     * planeMode is 1.
     */
    public float currX,currY,planeFix=5f;
    public int cnt, touchFixX, touchFixY,planeX,planeY,planeX_r,planeY_r;
    public InetAddress serverAddr = null;
    String IPstr;
    public String gotIP;
    public int W,H;
    /**
     * Distance factor in the tilt-to-position projection: position = dis × tan(angle). For
     * example, 0.7 × tan(0.1) ≈ 0.070.
     */
    float dis = 0.7f;
    public float toint = 1500f;
    /**
     * moveScaleX and moveScaleY multiply the position in learnMode 1. fixa is subtracted from the
     * gravity roll angle. This class only reads all three, and they start at 0.
     */
    public float moveScaleX, moveScaleY, fixa; 
    
    /**
     * A single slot holding the code of the latest requested action; each handler overwrites it.
     * Codes set in this class: 2 colour, 3 stroke, 4 background, 5 record/send, 6 undo, 7 clear, 9
     * onAdd, 11 save, 12 getPic, 13 template, 14 changehitmode, 15 plane opened, 16 plane closed,
     * 17 load, 18 project picked, 20 onSet going straight to drawing, and 0 from initialize.
     */
    public int val_mode = 0;
    public int val_mode_pre = 0;
    public int val_stroke = 0;
    public int val_background = 0;
    /**
     * The same colour that onSet paints onto bbg once connected.
     */
    public int val_color = Color.parseColor("#221406");
    
    public int val_left = 0;
    public int val_right = 0;
    public int val_up = 0;
    public int val_down = 0;
    public int val_draw = 0;
    
    public int val_template = 0;
    public int cur_view = 0;
    public int val_pro = 0 ;

    /**
     * A number from 0 to 999, drawn again on every onSet call.
     */
    public int randPass;
    
    /**
     * Copied from eraserSize only when a drag on the eraser seek bar ends.
     */
    public int val_eraserSize = 3;
    /**
     * onPlane resets both of these to 1 each time it runs.
     */
    public float val_scaleRate = 1;
    public float scaleInit = 1;
    /**
     * Toggled between 0 and 1 by the record dialog's send button; the send icon shows the current
     * state.
     */
    public int isApply = 0;
    public ImageButton play_button,rec_button;
    int timerFlag = 0;
    /**
     * 1 between a record press that starts ARW and the next press that stops it.
     */
    int recording = 0;
    float finX,finY,stX,stY;
    /**
     * Set back to 1 each time a recording stops.
     */
    public int voiceChange = 1;
    /**
     * Three sound IDs, each from a separate load of the same raw resource.
     */
    public int music1;
    public int music2;
    public int music3;
    public SoundPool sp;
    private SeekBar seekBar ; 
    private TextView erasersizetextView ;
    public ImageButton planeBtn, bg_wifibtn,soundsend, recent_brush, bompbtn;
    
	public Button bbg, draw_button, Color1, Color2, Color3, learn_button;
	public ArrayList<View> viewList;
	
	public Fragment frag_set,frag, frag_draw, frag_plane, frag_hiden,frag_learn,frag_wait;
	public Fragment frag_color, frag_stk,frag_bg;
	public ColorAddOnTouchListener CATouchListener;
	Color curColor;
	int curColor_int;
	/**
	 * Rate threshold in rad/s. If any gyroscope axis goes beyond ±10, the integrated spangle
	 * drives angle[1] instead of gravity.
	 */
	float ar = 10;
	float toomuch= 1.3f;
	/**
	 * Amount taken from each angle[0] step per event, scaled by |z rate| and not by dT. For
	 * example, a z rate of 2 rad/s removes 0.0013 rad per event.
	 */
	float downCrct= 0.00065f;
	/**
	 * True when gravity z is negative. It flips the sign of the angle[0]/angle[2] integration in
	 * the gyroscope listener.
	 */
	boolean reverse = false;
	public MyViewPager mViewPager;
	public WifiManager manager;

    /**
     * Listens to the gravity sensor (registered in registerSensors) and sets angle[1] and reverse
     * from the gravity direction. The gyroscope listener relies on both values.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Keeps the x and z gravity components; y is not stored.
			grav[0] = event.values[0];
			grav[1] = event.values[2];
			
			// Cleared on every event so that reverse holds only while the else branch finds z
			// negative.
			reverse = false;
			float anglenext; 
			// When |z| < 0.5 the ratio x/z would blow up, so the roll snaps to ±1.57 (about π/2)
			// from the sign of x. If x is exactly 0, angle[1] keeps its old value.
			if(Math.abs(event.values[2]) < 0.5){ 
                
                if(event.values[0] > 0){
                	angle[1] = -1.57f;
                }
                if(event.values[0] < 0){
                	angle[1] = 1.57f;
                }
            }else{
            	// Roll is -atan(x/z) minus fixa. For example, x = 4.9, z = 8.5 gives atan(0.576) ≈
            	// 0.522, so angle[1] = -0.522 when fixa is 0.
            	anglenext = (float) -Math.atan(event.values[0] / event.values[2]);
                anglenext -= fixa;
                reverse = event.values[2] < 0;
                angle[1] = anglenext;
            }     
		    
		    // changeImg runs when the stored time is not later than the event time, or is more
		    // than 0.35 s later. For events arriving in time order the second test holds, so it
		    // runs on each such event.
		    if( (timestamp3-event.timestamp)*NS2S>0.35 || timestamp3 <= event.timestamp ){
		        cv.changeImg();
		        timestamp3 = event.timestamp;
		    }
		}
		
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}
	};
    
    /**
     * Integrates gyroscope rates into angle[0], angle[2] and spangle. It reads angle[1] and
     * reverse from the gravity listener, then projects the angles into gypos.
     */
    private SensorEventListener gyroscopeListener = new SensorEventListener() {
	    @Override
	    public void onSensorChanged(SensorEvent event) {
	    	float dT;
	        if (timestamp2 != 0) {
	            
	            // Seconds since the previous event; two events 20,000,000 ns apart give dT = 0.02.
	            dT = (event.timestamp - timestamp2) * NS2S;
	            spangle += event.values[1]*dT * tolerance;	           
	            // Fast motion on any axis lets the gyroscope roll overwrite angle[1]. Otherwise
	            // spangle is resynced to the gravity roll, so the next fast motion starts from it.
	            if(event.values[0] > ar||event.values[1] > ar||event.values[2] > ar||event.values[0] < -ar||event.values[1] < -ar||event.values[2] < -ar){
	            	angle[1] = spangle;
	            }else{
	            	spangle = angle[1];
	            }
	            
	            // The x and z rates are rotated by the roll angle[1] into the two screen axes
	            // before they are added in. The reverse flag flips both signs when the phone faces
	            // down.
	            if(reverse){
	            	angle[0] -= (event.values[0]*dT * Math.cos(angle[1]) + event.values[2] * dT * Math.sin(angle[1]) - Math.abs(event.values[2] * downCrct));
		            angle[2] += (event.values[0]*dT * (-1) * Math.sin(angle[1]) + event.values[2] * dT * Math.cos(angle[1]) );       
	            }else{
	            	angle[0] += (event.values[0]*dT * Math.cos(angle[1]) + event.values[2] * dT * Math.sin(angle[1]) - Math.abs(event.values[2] * downCrct));
		            angle[2] -= (event.values[0]*dT * (-1) * Math.sin(angle[1]) + event.values[2] * dT * Math.cos(angle[1]) );	            	
	            }
	        }
	        // Stays {0, 0} if learnMode is neither 0 nor 1, which puts the pointer at the origin.
	        float []gyposnext = new float[2];
	        
	        /* Assume in Landscape, and start from original(grav. = 0,0,-1) */
	        if(learnMode == 0){
	        	// Cartesian space setting
	        	gyposnext[0] = (float) ( dis * Math.tan(angle[2]) / Math.cos(angle[0]) );
	        	// Fixed scale. For example, angle[2] = 0.1 and angle[0] = 0 give gyposnext[0] =
	        	// 0.7 × tan(0.1) / cos(0) ≈ 0.070 and gyposnext[1] = 0.
	        	gyposnext[1] = (float) ( dis * Math.tan(angle[0]) / Math.cos(angle[2]) );

	        }else if(learnMode == 1){
	        	// Self-learning setting
	        	gyposnext[0] = (float) ( dis * Math.tan(angle[2]) / Math.cos(angle[0]) ) * moveScaleX;
	        	// Same projection scaled per axis by moveScaleX/Y. With both still 0 the pointer
	        	// stays at 0.
	        	gyposnext[1] = (float) ( dis * Math.tan(angle[0]) / Math.cos(angle[2]) ) * moveScaleY;
	        }

	        gypos[0] = gyposnext[0];
	        gypos[1] = gyposnext[1];     
	        // While the plane page is open, the pointer is frozen at the position captured when it
	        // opened, even though the angles keep integrating.
	        if(planeMode == 1){
	        	gypos[0] = currX;
		        gypos[1] = currY;	
	        }
	        
	        // Saved after the update so the next event's dT spans exactly one event interval.
	        timestamp2 = event.timestamp;
		}
		
	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	    
	 };
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The window feature has to be requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.container);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels, kept in public fields.
        W = dm.widthPixels;
        H = dm.heightPixels;
        timestamp1 = System.currentTimeMillis();

        // Instances are created on every onCreate; each fragment has one layout.
        frag_color = new PlaceholderFragment_color();
        frag_stk = new PlaceholderFragment_stk();
        frag_bg = new PlaceholderFragment_bg();
        frag_draw = new PlaceholderFragment_draw();
        frag_set = new PlaceholderFragment_set();
        frag_plane = new PlaceholderFragment_plane();
        frag_hiden = new PlaceholderFragment_hiden();
        frag_learn = new PlaceholderFragment_learn();
        frag_wait = new PlaceholderFragment_wait();
        
        // They are added only on a fresh start. After recreation the FragmentManager restores the
        // fragments it already holds, so adding them again would stack duplicates. Every page
        // except frag_set starts hidden.
        if( savedInstanceState == null ){
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,frag_set)
            		.add(R.id.container,frag_draw).hide(frag_draw)
            		.add(R.id.container,frag_color).hide(frag_color)
            		.add(R.id.container,frag_bg).hide(frag_bg)
            		.add(R.id.container,frag_stk).hide(frag_stk)
            		.add(R.id.container,frag_plane).hide(frag_plane)
            		.add(R.id.container,frag_hiden).hide(frag_hiden)
            		.add(R.id.container,frag_learn).hide(frag_learn)
            		.add(R.id.container,frag_wait).hide(frag_wait)
                    .commit();
        }
        

        // Up to 10 simultaneous streams on the system stream, with a quality value of 2.
        sp=new SoundPool(10, AudioManager.STREAM_SYSTEM,2);
        music1=sp.load(this,R.raw.giuuuuu,1);
        music2=sp.load(this,R.raw.giuuuuu,1);
        music3=sp.load(this,R.raw.giuuuuu,1);
        
        // screenMode 0 means onPlane and the Touch menu item do nothing until onSet succeeds.
        screenMode = 0;
        planeMode = 0;
        initialize();
        
        // Created here and started in onStart.
        svThr = new SetViewOnce(this);
        
        transfer = new Transfer(this);
	    // The Timer runs on a daemon thread. It first runs transfer after 10 ms and then every 20
	    // ms with fixed delay, for as long as the activity lives.
	    repeat_clock = new Timer(true);
	    repeat_clock.schedule(transfer, 10, 20);
	    
	    // This Receiver is not started. onSet replaces it with a fresh one and starts that one.
	    receiver = new Receiver(this);
	    cv = new ChangeView(this);
	    voiceGadget = new Voice();
	    ARW = new AudioRecordWav();
	    // The recorder is prepared here so the record dialog can call startREC directly.
	    ARW.initAudioRecorder();
    }
    
    /**
     * The fragments' views exist once the activity has started: SetViewOnce looks them up.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	svThr.start();
    }
    
    @Override
    protected void onResume() {
    	// Sensors are registered on each resume and the integrated angles are reset, so tilt
    	// starts from zero every time the screen returns.
    	registerSensors();
    	initialize();
    	super.onResume();
    }
    
    public void onPause(){
    	// The listeners are removed first, then onStop runs, which cancels the timer and calls
    	// System.exit(0). Pausing therefore ends the whole process.
    	unregisterSensors();
    	super.onPause();
    	onStop();
    }
  
    protected void onStop(){
    	super.onStop();
    	// Cancelling both the Timer and the TimerTask stops the 20 ms repetition before the
    	// process exits.
    	repeat_clock.cancel();
	    transfer.cancel();
	    
	    System.exit(0);
    }
    
    /**
     * Connects to the PC and switches to the drawing or learning page. It returns early without
     * changing pages if no server answers or the address cannot be resolved.
     */
    public void onSet(View view){
		
    	// Values run from 0 to 999, drawn anew for each attempt.
    	randPass = new SecureRandom().nextInt(1000);
    	
    	if(setMode == 1){
    		// Any earlier WaitServer gets bye() before a new one is made, so repeated presses do
    		// not leave two waiting threads.
    		if(wsThr != null){
	    		wsThr.bye();	
	    	}
	    	wsThr = new WaitServer(this);
	    	wsThr.start();
    	}
    		
    	
    	if(setMode == 1){
    		EditText ip =  (EditText)findViewById(R.id.editText1);
    		// The Broadcast thread is given the text typed in editText1 along with this activity.
    		bcThr = new Broadcast(this, ip.getText().toString());
    		bcThr.start();
    		
    		TextView input = (TextView)findViewById(R.id.textview3);
    		input.setText("searching");
    		
    		// Polls wsThr.received up to 36 times, with fuse running 0..35, sleeping 100 ms
    		// between checks. That blocks the calling thread for up to about 3.6 s. A hit breaks
    		// out early with fuse ≤ 35, and gotIP becomes the address to use.
    		int fuse = 0;
    		do{
    			if(wsThr.received){
    				input.setText("Connected!!!!");
    				pause(500);
    				
    				TextView idT = (TextView) findViewById(R.id.ID);
    				idT.setText("User " + transfer.ID);
    				
    				IPstr = gotIP;
    				break;
    			}else{
    				pause(100);
    			}
    		}while(++fuse <= 35);
    		
    		// fuse reaches 36 only when every check failed. The method then shows a not-found
    		// message, resets the wifi icon and returns.
    		if(fuse > 35){
    			input.setText("找不到PC端,請等待再次重試\nServer not found,try again later");
    			bg_wifibtn.setImageResource(R.drawable.bg_wifin);
    			return;
    		}
    		
    	}else if(setMode == 0){
    		
	    	// Static mode uses the typed text directly as the host name or address.
	    	EditText et = (EditText) findViewById(R.id.editText1);
	    	IPstr = et.getText().toString();
    	}
    	
    	// If lookup fails, the phone stays on this page.
    	try {
			serverAddr = InetAddress.getByName(IPstr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
    	
    	
        // A fresh Receiver is started only after the address resolves, and transfer.allowed lets
        // the periodic task act from now on.
        receiver = new Receiver(this);
    	receiver.start();    	
    	transfer.allowed = true;	 	

        // The colour swatch and brush icon are reset to their start-up state for the new session.
        bbg.setBackgroundColor(Color.parseColor("#221406"));
    	recent_brush.setImageResource(R.drawable.stroke_small2);
    	
    	// initialize clears angles and val_mode before screenMode becomes 1. Any later codes, such
    	// as 20 below, then come after the reset.
    	initialize();
    	screenMode = 1;
    	planeMode = 0;

        getSupportFragmentManager().beginTransaction().hide(frag_set).commit();
        // Each hide and show is its own transaction. In learn mode only the learning page appears;
        // otherwise the drawing pages appear on pager item 1.
        if(learnMode == 1){
        	getSupportFragmentManager().beginTransaction().show(frag_learn).commit();
        	seted = 0;
        }else{
        	getSupportFragmentManager().beginTransaction().show(frag_draw).commit();
        	getSupportFragmentManager().beginTransaction().show(frag_hiden).commit();
        	mViewPager.setCurrentItem(1);
        	seted = 1;
        	// hitmode 0 gives target 3 and any other value gives target 4; in both cases cv is
        	// told to wait for the hit button.
        	if(hitmode == 0){
        		cv.tar = 3;
	        	cv.hitbtnWait = true;
        	}
        	else{
        		cv.tar = 4;
	        	cv.hitbtnWait = true;
        	}
        	
        	val_mode = 20;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Item ID 1 (setServer) appears only in static mode; item ID 0 (Touch) is always added.
    	if(setMode == 0){
    		menu.add(0, 1, 0, "setServer");
    	}	
    	menu.add(0, 0, 0, "Touch");
    	
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// One transaction collects the hides and shows. commitAllowingStateLoss below lets it
    	// commit even after state has been saved.
    	FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
    	switch (item.getItemId()) {

	    case 0:
	        // Item 0 toggles the plane page, like onPlane and closePlane but without resetting the
	        // scale or clearing the plane bitmap. It does nothing before onSet has set screenMode
	        // to 1.
	        if(planeMode == 0 ){
	        	if(screenMode == 0){
	        		break;
	        	}
	            planeMode = 1;
	            fTransaction.hide(frag_color);
	            fTransaction.hide(frag_bg);
	            fTransaction.hide(frag_stk);
	            fTransaction.hide(frag_draw);
	            fTransaction.hide(frag_set);
	            fTransaction.show(frag_plane);
	            fTransaction.hide(frag_hiden);
	            // The current pointer becomes the frozen plane position used by the gyroscope
	            // listener.
	            currX = gypos[0];
		        currY = gypos[1];
		        val_mode = 15;
	        }else if(planeMode == 1){
	            planeMode = 0;
	            fTransaction.hide(frag_set);
	            fTransaction.hide(frag_plane);
	            fTransaction.show(frag_draw);
	            mViewPager.setCurrentItem(1);
	            // frag_hiden is shown only if the pager actually reports item 1 after the request.
	            if(mViewPager.getCurrentItem() == 1){
	            	fTransaction.show(frag_hiden);
	            }
	            // All plane offsets are zeroed so the next plane session starts at the origin.
	            touchFixX=0;
	            touchFixY=0;
	            planeX_r=0;
	            planeY_r=0;
	            planeX=0;
	            planeY=0;
	            val_mode = 16;
	        }
	        break;

	    // Returns to the settings page and drops screenMode to 0, which disables plane toggles
	    // until onSet runs again.
	    case 1:
	    	fTransaction.hide(frag_color);
            fTransaction.hide(frag_bg);
            fTransaction.hide(frag_stk);
            fTransaction.hide(frag_draw);
            fTransaction.hide(frag_plane);
            fTransaction.show(frag_set);
            screenMode = 0;
            planeMode = 0;
            if(item.getItemId() == R.id.action_settings){
	        	return true;
            }
            break;
    	}
    	// Runs for both items unless case 1 returned early.
    	fTransaction.commitAllowingStateLoss();
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * angle[1] is left alone because the gravity listener sets it directly from each event.
	 */
	public void initialize(){
  	  angle[2] = angle[0] = 0;
  	  cnt = 0;
  	  val_mode = 0;	  
    }
	
    /**
     * Scales by 1000 and rounds down without dividing back. For example, 1.23456 gives 1234.0 and
     * -0.0015 gives -2.0.
     */
    public double cutdig(double in){
    	return Math.floor(in*1000);
    }

    /**
     * Sleeps the calling thread; an interruption is logged and the sleep ends early.
     */
    void pause(int time){
        try {Thread.sleep(time); } catch (InterruptedException e) { e.printStackTrace(); }
    }
    
    /**
     * Gravity feeds the roll angle and the gyroscope feeds the integrated angles, both at game
     * rate. Both managers come from the same system service.
     */
    public void registerSensors(){
    	aSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); 
    	Sensor aSensor = aSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY); 
    	aSensorManager.registerListener(accelerometerListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
    	
    	gSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); 
    	Sensor gSensor = gSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); 
    	gSensorManager.registerListener(gyroscopeListener, gSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    public void unregisterSensors(){
    	// The null checks cover a call made before registerSensors has obtained a manager.
    	if(aSensorManager != null)
    		aSensorManager.unregisterListener(accelerometerListener);
    	if(gSensorManager != null)
    		gSensorManager.unregisterListener(gyroscopeListener);
    }

	public void onClickButton(View view){
		initialize();
	}
	
	//Background button funcs
	public void pressbg0(View view){
		// Background codes by button: pressbg0 → 2, pressbg1 → 1, and pressbgN for N ≥ 2 → N + 1.
		// Each press also sets val_mode to 4.
		val_background = 2;
		val_mode = 4;
	}
	
	public void pressbg1(View view){
		val_background = 1;
		val_mode = 4;
	}
		public void pressbg2(View view){
			val_background = 3;
			val_mode = 4;
		}
		public void pressbg3(View view){
			val_background = 4;
			val_mode = 4;
		}
		public void pressbg4(View view){
			val_background = 5;
			val_mode = 4;
		}
		public void pressbg5(View view){
			val_background = 6;
			val_mode = 4;
		}
		public void pressbg6(View view){
			val_background = 7;
			val_mode = 4;
		}
	
	public void presspp0(View view){
		// The template number equals the button index, 0 to 6; each press sets val_mode to 13.
		val_template = 0;
		val_mode = 13;
	}
	public void presspp1(View view){
		val_template = 1;
		val_mode = 13;
	}
	public void presspp2(View view){
		val_template = 2;
		val_mode = 13;
	}
	public void presspp3(View view){
		val_template = 3;
		val_mode = 13;
	}
	public void presspp4(View view){
		val_template = 4;
		val_mode = 13;
	}
	public void presspp5(View view){
		val_template = 5;
		val_mode = 13;
	}
	public void presspp6(View view){
		val_template = 6;
		val_mode = 13;
	}
	
	public void pressimg0(View view){
	}
	
	public void pressimg1(View view){
	}

	public void pressimg2(View view){
	}
	
	public void pressimg3(View view){
	}
	
	public void pressimg4(View view){
	}
	
	public void pressimg5(View view){
	}
	
	public void pressimg6(View view){
	}
	
	/**
	 * Picks project slot 0 and sets val_mode to 18 at once, then opens a dialog. Load changes the
	 * code to 17 and save to 11. Closing the dialog without choosing leaves 18.
	 */
	public void pressmp0(View view){
		val_pro = 0;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    // A local class so that onClick can capture the final dialog_project and dismiss it.
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);

	}

	/**
	 * Same flow as pressmp0, for project slot 1.
	 */
	public void pressmp1(View view){
		val_pro = 1;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();

	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);
	    
	}
	
	/**
	 * Same flow as pressmp0, for project slot 2.
	 */
	public void pressmp2(View view){
		val_pro = 2;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);
	}
	
	/**
	 * Same flow as pressmp0, for project slot 3.
	 */
	public void pressmp3(View view){
		val_pro = 3;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	 
	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);
	}
	
	/**
	 * Same flow as pressmp0, for project slot 4.
	 */
	public void pressmp4(View view){
		val_pro = 4;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);
	}
	
	/**
	 * Same flow as pressmp0, for project slot 5.
	 */
	public void pressmp5(View view){
		val_pro = 5;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);
	    
	}
	
	/**
	 * Same flow as pressmp0, for project slot 6.
	 */
	public void pressmp6(View view){
		val_pro = 6;
		val_mode = 18;
			
		final Dialog dialog_project = new Dialog(context);
		dialog_project.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_project.setContentView(R.layout.dialog_myproject);
	    Window dialogWindow = dialog_project.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_project.onWindowAttributesChanged(lp);
	    dialog_project.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.myp_load_img_1:
		            val_mode = 17;
		            dialog_project.dismiss();
		            break;
		        case R.id.myp_save_img_2:
		            val_mode = 11;
		            dialog_project.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton load = (ImageButton) dialog_project.findViewById(R.id.myp_load_img_1);
	    load.setOnClickListener(myOnClickListener);
	    ImageButton save = (ImageButton) dialog_project.findViewById(R.id.myp_save_img_2);
	    save.setOnClickListener(myOnClickListener);
	}
	
	public void presstrk3(View view){
		// Stroke codes from these buttons: presstrk3 → 1, presstrk4 → 0 (the same code tool_eraser
		// uses), presstrk5 → 10. Each also updates the recent-brush icon.
		val_stroke = 1;
		val_mode = 3;
    	recent_brush.setImageResource(R.drawable.stroke_fill2);
	} 
	
	public void presstrk4(View view){
		val_stroke = 0;
		val_mode = 3;
    	recent_brush.setImageResource(R.drawable.stroke_erase2);
	} 
	
	public void presstrk5(View view){
		val_stroke = 10;
		val_mode = 3;
    	recent_brush.setImageResource(R.drawable.stroke_hand2);
	} 
		
	public void clear(View view){
		val_mode = 7;
    }

	public void changehitmode(View view){
		val_mode = 14;
	}
	
	public void turnToStk(View view){
		mViewPager.setCurrentItem(0);
	}
	
	public void onAdd(View view){
		val_mode = 9;
	}
	
	public void onPlay(View view){
		voiceGadget.startPlaying();
    }

	public void clearColor(View view){
		// Resets the colour mix state in CATouchListener along with the colour, so the next mix
		// starts from white.
		CATouchListener.intRYB = 0;
		val_color = Color.parseColor("#FFFFFF");
		val_mode = 2;
		bbg.setBackgroundColor(Color.parseColor("#FFFFFF"));
	}
    
    public void onRec(View view){
		val_mode = 5;
    }
    
    public void onSave(View view){
		val_mode = 11;
    }
    
    public void getPic(View view){
		val_mode = 12;
    }
    
    public void undo(View view){
		val_mode = 6;
    }

	/**
	 * Opens the plane page; each open restarts the scale at 1. Nothing happens until onSet has set
	 * screenMode to 1 or while the plane is already open.
	 */
	public void onPlane(View view) {
		val_scaleRate = 1;
		scaleInit = 1;
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		if(planeMode == 0 ){
			if(screenMode == 0){
        		return;
        	}
            planeMode = 1;
            fTransaction.hide(frag_color);
            fTransaction.hide(frag_bg);
            fTransaction.hide(frag_stk);
            fTransaction.hide(frag_draw);
            fTransaction.hide(frag_set);
            fTransaction.show(frag_plane);
            fTransaction.hide(frag_hiden);
            // Captures the current pointer; from here the gyroscope listener holds gypos at this
            // position.
            currX = gypos[0];
	        currY = gypos[1];
	        val_mode = 15;
        }
		fTransaction.commitAllowingStateLoss();
	}
	
	public void closePlane(View view) {
		// The plane bitmap is cleared even when the plane page is not open.
		clearPlane();
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		if(planeMode == 1){
			planeMode = 0;
			fTransaction.hide(frag_set);
		    fTransaction.hide(frag_plane);
		    fTransaction.show(frag_draw);
		    mViewPager.setCurrentItem(1);
		    if(mViewPager.getCurrentItem() == 1){
		    	fTransaction.show(frag_hiden);
		    }
		    touchFixX=0;
		    touchFixY=0;
		    planeX_r=0;
		    planeY_r=0;
		    planeX=0;
		    planeY=0;
		    val_mode = 16;
		}
		fTransaction.commitAllowingStateLoss();
	}
	
	public void clearPlane(){
		if(svThr.baseBitmap != null){
			// A new transparent bitmap the size of planeBtn replaces the old one, and svThr gets a
			// canvas on it. This happens only when svThr already has a bitmap.
			svThr.baseBitmap = Bitmap.createBitmap(planeBtn.getWidth(), planeBtn.getHeight(), 
					Bitmap.Config.ARGB_8888);
			svThr.canvas = new Canvas(svThr.baseBitmap);
			svThr.canvas.drawColor(Color.TRANSPARENT);
		}
		// When baseBitmap is null, the button is given null.
		planeBtn.setImageBitmap(svThr.baseBitmap);
	}
	
	public void turnPlane(View view) {
		closePlane( view );
		// Switches planeType between 0 and 1: (1 + 1) % 2 = 0 and (0 + 1) % 2 = 1. Closing first
		// and then opening means the plane ends up open when screenMode is 1.
		planeType = (planeType + 1 ) % 2;
		onPlane( view );
	}
	
	/**
	 * Brush dialog. Buttons stk0 to stk7 map to stroke codes 2, 3, 4, 9, 5, 6, 7 and 8, so stk3
	 * gives 9. Each choice sets val_mode to 3, updates the icon and dismisses the dialog.
	 */
	public void tool_brush(View view) {
		final Dialog dialog_brush = new Dialog(context);
		dialog_brush.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_brush.setContentView(R.layout.dialog_tool_brush);
	    Window dialogWindow = dialog_brush.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_brush.onWindowAttributesChanged(lp);
	    dialog_brush.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.stk0:
		            val_stroke = 2;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_small2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk1:
		            val_stroke = 3;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_medium2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk2:
		            val_stroke = 4;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_large2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk3:
		            val_stroke = 9;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_zigzag2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk4:
		            val_stroke = 5;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_wobble2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk5:
		            val_stroke = 6;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_brush2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk6:
		            val_stroke = 7;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_bristle2);
		            dialog_brush.dismiss();
		            break;
		        case R.id.stk7:
		            val_stroke = 8;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_calligraphy2);
		            dialog_brush.dismiss();
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton stk0 = (ImageButton) dialog_brush.findViewById(R.id.stk0);
	    stk0.setOnClickListener(myOnClickListener);
	    ImageButton stk1 = (ImageButton) dialog_brush.findViewById(R.id.stk1);
	    stk1.setOnClickListener(myOnClickListener);
	    ImageButton stk2 = (ImageButton) dialog_brush.findViewById(R.id.stk2);
	    stk2.setOnClickListener(myOnClickListener);
	    ImageButton stk3 = (ImageButton) dialog_brush.findViewById(R.id.stk3);
	    stk3.setOnClickListener(myOnClickListener);
	    ImageButton stk4 = (ImageButton) dialog_brush.findViewById(R.id.stk4);
	    stk4.setOnClickListener(myOnClickListener);
	    ImageButton stk5 = (ImageButton) dialog_brush.findViewById(R.id.stk5);
	    stk5.setOnClickListener(myOnClickListener);
	    ImageButton stk6 = (ImageButton) dialog_brush.findViewById(R.id.stk6);
	    stk6.setOnClickListener(myOnClickListener);
	    ImageButton stk7 = (ImageButton) dialog_brush.findViewById(R.id.stk7);
	    stk7.setOnClickListener(myOnClickListener);
	}
	
	public void tool_stamp(View view) {
		final Dialog dialog_stamp = new Dialog(context);
		dialog_stamp.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_stamp.setContentView(R.layout.dialog_tool_stamp);
	    Window dialogWindow = dialog_stamp.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_stamp.onWindowAttributesChanged(lp);
	    dialog_stamp.show();
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.stamp0:
		            // Stamp codes run from 11 to 14 for stamp0 to stamp3.
		            val_stroke = 11;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_small2);
		            dialog_stamp.dismiss();
		            // The second setImageResource overrides the first, so the recent-brush icon
		            // shows the stamp.
		            recent_brush.setImageResource(R.drawable.stamp_circle_black);
		            break;
		        case R.id.stamp1:
		            val_stroke = 12;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_medium2);
		            dialog_stamp.dismiss();
		            recent_brush.setImageResource(R.drawable.stamp_circle_white);
		            break;
		        case R.id.stamp2:
		            val_stroke = 13;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_large2);
		            dialog_stamp.dismiss();
		            recent_brush.setImageResource(R.drawable.stamp_donut);
		            break;
		        case R.id.stamp3:
		            val_stroke = 14;
		            val_mode = 3;
		            recent_brush.setImageResource(R.drawable.stroke_zigzag2);
		            dialog_stamp.dismiss();
		            recent_brush.setImageResource(R.drawable.stamp_cross);
		            break;
		        }
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    ImageButton stk0 = (ImageButton) dialog_stamp.findViewById(R.id.stamp0);
	    stk0.setOnClickListener(myOnClickListener);
	    ImageButton stk1 = (ImageButton) dialog_stamp.findViewById(R.id.stamp1);
	    stk1.setOnClickListener(myOnClickListener);
	    ImageButton stk2 = (ImageButton) dialog_stamp.findViewById(R.id.stamp2);
	    stk2.setOnClickListener(myOnClickListener);
	    ImageButton stk3 = (ImageButton) dialog_stamp.findViewById(R.id.stamp3);
	    stk3.setOnClickListener(myOnClickListener);
	}
	public void tool_eraser(View view) {
		final Dialog dialog_eraser = new Dialog(context);
		dialog_eraser.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_eraser.setContentView(R.layout.dialog_eraser);
	    Window dialogWindow = dialog_eraser.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_eraser.onWindowAttributesChanged(lp);
	    dialog_eraser.show();
	    
	    erasersizetextView = (TextView)dialog_eraser.findViewById(R.id.seekbar_value);
	    // Opening the dialog already selects the eraser (stroke 0, mode 3) before any drag.
	    val_stroke = 0;
        val_mode = 3;
        recent_brush.setImageResource(R.drawable.stroke_erase2);
        
	    seekBar = (SeekBar)dialog_eraser.findViewById(R.id.seekBar1);
	    Log.i("hihi","start is"+eraserSize);
	    // The bar starts at the current eraser size. The listener is attached only afterwards, so
	    // this call does not reach EraserBar.
	    seekBar.setProgress(eraserSize);
	    erasersizetextView.setText( eraserSize + "" ) ;
	    class EraserBar implements SeekBar.OnSeekBarChangeListener
		{
	    	/**
	    	 * Holds the size during a drag; the field is read when the listener is built.
	    	 */
	    	int tempSize = eraserSize;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{	
	    		// A value below 1 is raised to 1. The setProgress call re-enters this method with
	    		// 1 before the text is set.
	    		if(progress<1){
	    			progress = 1;
	    			seekBar.setProgress(progress);
	    		}
	    		erasersizetextView.setText( progress + "" ) ;
	    		tempSize = progress;		
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				// The size is committed only when the drag ends, to both eraserSize and
				// val_eraserSize, and the eraser is selected again.
				val_stroke = 0;
				val_mode = 3;
				eraserSize = tempSize;
				val_eraserSize = eraserSize;
				Log.i("hihi","final is"+eraserSize);
				
				recent_brush.setImageResource(R.drawable.stroke_erase2);
			}   	
		}
	    
	    SeekBar.OnSeekBarChangeListener eraserbar = new EraserBar();
	    seekBar.setOnSeekBarChangeListener(eraserbar);
	    
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        // The pick button only closes the dialog; the size was already committed when the
		        // drag ended.
		        dialog_eraser.dismiss();
		        
		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	   
	    ImageButton ep = (ImageButton) dialog_eraser.findViewById(R.id.eraserPick);
	    ep.setOnClickListener(myOnClickListener);

	}
	
	public void tool_record(View view) {
		final Dialog dialog_record = new Dialog(context);
		dialog_record.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog_record.setContentView(R.layout.dialog_recorder);
	    Window dialogWindow = dialog_record.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialog_record.onWindowAttributesChanged(lp);
	    dialog_record.show();
	    
	    soundsend = (ImageButton) dialog_record.findViewById(R.id.send);
	    // The send icon reflects the current isApply state when the dialog opens.
	    if(isApply == 0){
	    	soundsend.setImageResource(R.drawable.sendsoundn);
	    }
	    else{
	    	soundsend.setImageResource(R.drawable.sendsoundy);
	    }
	    class MyOnClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		        
		        case R.id.send:
		           soundsend = (ImageButton) dialog_record.findViewById(R.id.send);
		            // Each press of send flips isApply between 0 and 1 and sets val_mode to 5.
		            isApply = (isApply+1)%2;
		            if(soundsend!=null){
		            	if(isApply == 0){
			            	soundsend.setImageResource(R.drawable.sendsoundn);
			            }
			            else{
			            	soundsend.setImageResource(R.drawable.sendsoundy);
			            }
		            }
		            val_mode = 5;
		            break;
		        case R.id.record:
		        	{   
		            	// Any record press turns isApply back to 0 and resets the send icon.
		            	soundsend = (ImageButton) dialog_record.findViewById(R.id.send);
		            	soundsend.setImageResource(R.drawable.sendsoundn);
		            	isApply = 0;
		            	val_mode = 5;
		            	
	                    final ImageButton recordtmp = (ImageButton) dialog_record.findViewById(R.id.record);
	                    // A press starts recording when idle and stops it otherwise. Stopping also
	                    // sets voiceChange to 1.
	                    if(recording == 0){
	                        recordtmp.setImageResource(R.drawable.recording);
	                        ARW.startREC();
	                        recording = 1;
	                    }
	                    else{
	                        recordtmp.setImageResource(R.drawable.recordin);
	                        ARW.stopREC();
	                        recording = 0;
	                        voiceChange = 1;
	                    }
		            	
	                    break;
		            }
		        }

		    }
	    }	
	    MyOnClickListener myOnClickListener = new MyOnClickListener();
	    
	    class MyOnTouchListener implements View.OnTouchListener {
	    	@Override
	    	 public boolean onTouch(View v, MotionEvent event) {
	    		// Playback lasts only while the button is held: press starts it, release stops it.
	    		if(event.getAction() == MotionEvent.ACTION_DOWN)
	    			voiceGadget.startPlaying();
	    		else if(event.getAction() == MotionEvent.ACTION_UP)
	    			voiceGadget.stopPlaying();
	    		

	    	   // The touch is consumed, so the play button gets no click events.
	    	   return true; 
	    	}
	    }
	    
	    MyOnTouchListener myOnTouchListener = new MyOnTouchListener();
	   
	    ImageButton send = (ImageButton) dialog_record.findViewById(R.id.send);
	    send.setOnClickListener(myOnClickListener);
	    ImageButton play = (ImageButton) dialog_record.findViewById(R.id.play);
	    play.setOnTouchListener(myOnTouchListener);
	    ImageButton record = (ImageButton) dialog_record.findViewById(R.id.record);
	    record.setOnClickListener(myOnClickListener);

	}
	
	public void colorChooser(View view) {
	    
		// The picker opens at the current colour. A chosen colour updates val_color, resets the
		// mix state, paints the swatch and sets val_mode to 2.
		dialog = new ColorPickerDialog(context, val_color,
				"This is a ColorRing", new ColorPickerDialog.OnColorChangedListener() { 
			
					@Override
					public void colorChanged(int color) {
						val_color = color;
						MainActivity.this.CATouchListener.intRYB = 0;
						MainActivity.this.bbg.setBackgroundColor(color);
						val_mode = 2;
					}
				});
		
	    dialog.show();
	}
	
	 /**
     * Fragments containing UI Widget. 
     */
    public static class PlaceholderFragment_wait extends Fragment{
    	
    	/**
    	 * Each page fragment keeps a public no-argument constructor because the FragmentManager
    	 * recreates fragments by reflection.
    	 */
    	public PlaceholderFragment_wait() {
    	}
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// attachToRoot is false because the FragmentManager adds the returned view to the
    		// container itself.
    		return inflater.inflate(R.layout.wait, container, false);
    	}	
    }
    
    public static class PlaceholderFragment_color extends Fragment {

        public PlaceholderFragment_color() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the colour page.
            return inflater.inflate(R.layout.color_layout, container, false);
        }
        
    }
    
    public static class PlaceholderFragment_stk extends Fragment {

        public PlaceholderFragment_stk() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the stroke page.
            return inflater.inflate(R.layout.stroke_layout, container, false);
        }
        
    }
    
    public static class PlaceholderFragment_bg extends Fragment {

        public PlaceholderFragment_bg() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the background page.
            return inflater.inflate(R.layout.bg_layout, container, false);
        }
        
    }
    
    public static class PlaceholderFragment_set extends Fragment {

        public PlaceholderFragment_set() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the settings page, the only page visible at start.
            return inflater.inflate(R.layout.set_layout, container, false);
        }  
    }
    
    public static class PlaceholderFragment_draw extends Fragment {

        public PlaceholderFragment_draw() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the drawing page, which holds the pager that onSet and closePlane move to
            // item 1.
            return inflater.inflate(R.layout.draw_layout, container, false);
        }
        
    }
	  
    public static class PlaceholderFragment_plane extends Fragment {

        public PlaceholderFragment_plane() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the plane page shown while planeMode is 1.
            return inflater.inflate(R.layout.plane, container, false);
        }
        
    }
    
    public static class PlaceholderFragment_hiden extends Fragment {

        public PlaceholderFragment_hiden() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the page shown with the drawing page when the pager is on item 1.
            return inflater.inflate(R.layout.hiden_layout, container, false);
        }
        
    }
    public static class PlaceholderFragment_learn extends Fragment {

        public PlaceholderFragment_learn() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates the page onSet shows in learnMode 1.
            return inflater.inflate(R.layout.learning_layout, container, false);
        }
    }
	  
}
