/*
 * Renders a 3D world map where each place from geodata.txt gets an optional disc and a cluster of
 * textured pyramid quads, sized by a power-of-two split of its visitor count. setup parses the
 * data into Place and Pyramidcount objects, loads one texture per power of two and builds matching
 * Pyramid quads. draw then paints the map texture, the places and a screen-space border each
 * frame. Keyboard and mouse handlers only change shared fields (move_x, move_y, move_z, force_x,
 * force_y, the toggles and the idle timer), which draw reads on the next frame.
 */
import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.opengl.PGraphics3D;
import processing.core.PImage;
import processing.core.PMatrix3D;

public class pyramidmap extends PApplet {
	
	PeasyCam cam;
	PMatrix3D currCameraMatrix;
	
	PImage world_map, img_background;
	
	PGraphics3D g3;
	
	String html_data;
	/**
	 * places and pc are sized by this count, so geodata.txt needs exactly 202 lines: more overflow
	 * the arrays, and fewer leave null entries that createMap dereferences.
	 */
	static int nof_countries = 202;
	static int nof_pyramids = 18;
	static int nof_continents = 6;
	static int nof_cloudpeople = 4;
	
	static int zoom_timer = 0;
	static int zoom_timer_interval = 2000;
	
	static int max_variations = 3;
	static Place[] places = new Place[nof_countries];
	static Pyramid[][] pyramids = new Pyramid[nof_pyramids][max_variations];
	
	static Pyramidcount[] pc = new Pyramidcount[nof_countries];
	PImage[][] pyramidtx;
	PImage[] cloudpeople;
	PImage[] continent;
	PImage border;
	
	PFont font;
	
	boolean idle = false;
	int idle_timer = 0, temp_timer = 0;
	
	int[][] cloudpeople_pos = { { 500, 500 }, { 100, 100 }, { 100, 700 }, { 400, 400 } };
	
	int[][] continent_pos = { 
		{ 310, 210 }, 
		{ 250, -750 }, 
		{ -150, 220 }, 
		{ 550, 500 }, 
		{ -10, -250 }, 
		{ 450, 400 } 
	};

	int map_width = 3024;
	int map_height = 1788;
	int screen_width = 1280;
	int screen_height = 800;

	public void settings() {
		// P3D is required because setup casts g to PGraphics3D and drawBorder swaps its camera
		// matrix.
		size(screen_width, screen_height, P3D);
	}

	public void setup() {
		background(255);
		noStroke();
		ellipseMode(CENTER);
		font = loadFont("SansSerif-24.vlw");
		textFont(font);
		textSize(12);
		border = loadImage("border_ff.png");
		g3 = (PGraphics3D) g;
		// With depth testing off, overlap follows drawing order, which is why draw paints the map,
		// then the places, then the border.
		hint(DISABLE_DEPTH_TEST);
		String[] lines = loadStrings("geodata.txt");
		for (int i = 0; i < lines.length; i++) {
			// Each line is split on the whole ", " sequence and needs at least six fields:
			// latitude, longitude, altitude, country, an unread fifth field and the integer
			// visitor count.
			String[] pieces = split(lines[i], ", ");
			places[i] = new Place(Double.parseDouble(pieces[0]), Double.parseDouble(pieces[1]),
					Double.parseDouble(pieces[2]), pieces[3], Integer.parseInt(pieces[5]));
			pc[i] = new Pyramidcount(places[i].visitors);
		}
		println("=========\nload textures");
		int icon_value = 0;
		pyramidtx = new PImage[nof_pyramids][max_variations];
		// Loads 17 textures, _1_.png up to _65536_.png, into indices 0 to 16, covering every icon
		// index Pyramidcount can store (at most 16). Only variation 0 is filled.
		for (int t = 0; t < nof_pyramids - 1; t++) {
			icon_value = (int) pow(2, t);
			println("t-> " + t + " " + icon_value);

			pyramidtx[t][0] = loadImage("_" + icon_value + "_.png");

			pyramids[t][0] = new Pyramid(pyramidtx[t][0].width, pyramidtx[t][0].height);
		}
		world_map = loadImage("background1111.png");
		// createMap must run before the first drawMap, because it is where each Place gets the
		// size that drawArea reads.
		createMap();
	    temp_timer = second();
	}
	
	public void draw() {
		// second() runs 0 to 59, so the difference is taken modulo 60 past a minute boundary. Once idle
		// is set, only a key press or mouse move clears it, and until then the map is not redrawn,
		// only the border.
		idle_timer = (second() - temp_timer + 60) % 60;
		// Idle starts after five seconds without input; slideMove and confineMovement still run
		// while idle.
		if (idle_timer > 4)
		{
			idle = true;
		}

		if (idle == true)
		{
			idle();
		}
		else if (idle == false)
		{
			background(255);
			updateCamera();
			drawMapBackground();
			drawMap();
		}
		slideMove();	
		confineMovement();
		drawBorder();
	}
	
	/**
	 * Each force decays by one per frame toward zero before it is added, so a drag that leaves
	 * force_x at 10 slides a further 9+8+…+1 = 45 pixels after release.
	 */
	public void slideMove()
	{		
		if (force_x != 0)
		{
			if (force_x > 0)
			{
				force_x--;
			}
			else if (force_x < 0)
			{
				force_x++;
			}
		}
		
		if (force_y != 0)
		{
			if (force_y > 0)
			{
				force_y--;
			}
			else if (force_y < 0)
			{
				force_y++;
			}
		}
		
		println("slide: " + force_x + " " + force_y);
		
		move_x += force_x;
		move_y += force_y;
	}
	
	/**
	 * Only move_x is clamped, to plus or minus 1512 (half of map_width).
	 */
	public void confineMovement()
	{		
		if (move_x > map_width / 2)
		{
			move_x = map_width / 2;
		}
		else if (move_x < -map_width / 2)
		{
			move_x = -map_width / 2;
		}
	}
	
	public void idle()
	{
	}
	
	public void drawBorder() {
		// The default camera() puts the 162-pixel strip on the bottom screen edge whatever the pan
		// or zoom; the saved matrix is then put back.
		currCameraMatrix = new PMatrix3D(g3.camera);
		camera();
		image(border, 0, height - 162, width, 162);
		g3.camera = currCameraMatrix;
	}
	
	public void updateCamera() {
		// Steps 12 units per frame toward the bound chosen by zoom_toggle (1 toward 420, 0 toward
		// 1000). From 1000 the 49th step overshoots to 412; from there 49 steps land exactly on
		// 1000.
		if (zoom_toggle == 1 && move_z > move_z_min) {
			move_z -= 12;
			if (move_z <= move_z_min) {
				zooms_in = false;
			}
		}
		if (zoom_toggle == 0 && move_z < move_z_max) {
			move_z += 12;
			if (move_z >= move_z_max) {
				zooms_out = false;
			}
		}
	}
	
	public void createMap() {
		// Its pyramids are issued before any pan is applied and are wiped by the background call
		// of the first non-idle frame; only the setSize side effect lasts.
		for (int i = 0; i < places.length; i++) {
			places[i].setSize();
			pushMatrix();
			for (int ii = 0; ii < pc[i].storage_icons.length; ii++) 
			{
				drawPyramid(pc[i].storage_icons[ii], pc[i].storage_nof_pyramids[ii], ii);
			}
			popMatrix();
		}
	}
	
	public void drawMap() {
		pushMatrix();
		float z_pivot = 500;
		// This mirrors move_z about 500, giving 1000 - move_z: 0 when zoomed out at 1000 and 580
		// at 420. The background uses 850 - move_z, so places stay 150 units in front of the map.
		float zPos = z_pivot - (move_z - z_pivot);
		println("500 " + move_z);
		translate(-move_x, -move_y, zPos);
		
		for (int i = 0; i < places.length; i++) {
			pushMatrix();
			// A place with latitude field -80 sits 80 pixels above the screen centre before the
			// pan.
			translate(width / 2 + places[i].longitude, height / 2	+ places[i].latitude);
			drawArea(i);

			for (int ii = 0; ii < pc[i].storage_icons.length; ii++) 
			{
				drawPyramid(pc[i].storage_icons[ii], pc[i].storage_nof_pyramids[ii], ii);
			}
			popMatrix();

			
		}
		popMatrix();
	}
	
	public void drawPyramid(int type, int amount, int counter) {
		// draws 'amount' textured quads of the given type, each jittered by the lookup table
		if (amount==0) amount=1;
		for (int z = counter; z < amount+counter; z++) {
			pushMatrix();
			// The x and y offsets come from entries eight apart, doubled to -30..30 pixels; past
			// the 64 entries they wrap round.
			translate(rand_lookup[z % rand_lookup.length] * 2, rand_lookup[(z+8) % rand_lookup.length] * 2);
			beginShape(QUADS);
			texture(pyramidtx[type][0]);
			vertex(pyramids[type][0].x1, pyramids[type][0].y1, pyramids[type][0].u1, pyramids[type][0].v1);
			vertex(pyramids[type][0].x2, pyramids[type][0].y2, pyramids[type][0].u2, pyramids[type][0].v2);
			vertex(pyramids[type][0].x3, pyramids[type][0].y3, pyramids[type][0].u3, pyramids[type][0].v3);
			vertex(pyramids[type][0].x4, pyramids[type][0].y4, pyramids[type][0].u4, pyramids[type][0].v4);		
			endShape();
			popMatrix();
		}
	}
	
	public void drawArea(int index) {
		if (toggle_ellipses == 1) {
			// Blue grows with size, so a size of 62.5 gives 187.5. Alpha 60 keeps the disc
			// translucent.
			fill(100, 180, places[index].size * 3, 60);
			ellipse(0, 0, places[index].size, places[index].size);
		}
	}
	
	boolean zooms_in = false;
	boolean zooms_out = false;
	int move_z_max = 1000;
	int move_z_min = 420;
	int move_y = 0;
	int move_x = 0;
	float move_z = move_z_max;
	boolean moving = false;
	
	/**
	 * Any key resets the idle countdown. Up, down and left step the pan by 10, while right adds 10
	 * to force_x, so its motion decays through slideMove and repeated presses accumulate.
	 */
	public void keyPressed() {
	    idle = false;
	    temp_timer = second();
		idle_timer=0;
		
		switch (key) {
		case CODED:
			switch (keyCode) {
			case UP:
				move_y -= 10;
				break;
			case DOWN:
				move_y += 10;
				break;
			case LEFT:
				move_x -= 10;
				break;
			case RIGHT:
				force_x += 10;
				break;
			}
		}
		
		switch (key) {
		case ' ':
			switch (zoom_toggle) {
			case 1:
				zoom_toggle = 0;
				break;
			case 0:
				zoom_toggle = 1;
				break;
			}
		}

		// These jumps ignore the 420 to 1000 range that updateCamera walks within.
		if (key == 'w') {
			move_z -= 50;
		}
		if (key == 's') {
			move_z += 50;
		}

		switch (key) {
		case 'a':
			switch (toggle_ellipses) {
			case 1:
				toggle_ellipses = 0;
				break;
			case 0:
				toggle_ellipses = 1;
				break;
			}
		}
	}
	
	int start_x, start_y, end_x, end_y;
	int force_x, force_y;
	int inertia = 1;
	
	public void mouseDragged() {
		// Only the direction of motion matters: each event moves by 10 and sets that axis's force.
		// The signs are inverted because the map is drawn at -move_x, so the map follows the
		// cursor.
		if (pmouseX > mouseX) {
			move_x += 10;
			force_x = 10;
		}
		else if (pmouseX < mouseX) {
			move_x -= 10;
			force_x = -10;
		}
		if (pmouseY > mouseY) {
			move_y += 10;
			force_y = 10;
		}
		else if (pmouseY < mouseY) {
			move_y -= 10;
			force_y = -10;
		}
	}	
	public void mousePressed() {
		// The right button flips the disc display and the zoom direction together.
		if (mousePressed && (mouseButton == RIGHT)) {
			switch (toggle_ellipses) {
			case 1:
				toggle_ellipses = 0;
				break;
			case 0:
				toggle_ellipses = 1;
				break;
			}
			switch (zoom_toggle) {
			case 1:
				zoom_toggle = 0;
				break;
			case 0:
				zoom_toggle = 1;
				break;
			}
		}
	}
		
	public void mouseReleased() {
		end_x = mouseX;
		end_y = mouseY;
	}
	
	public void mouseMoved() {
	    idle = false;
	    temp_timer = second();
		idle_timer=0;
	}
		
	public void zoomTimer() {
		zoom_timer++;
	}

	public void zoomTimerReset() {
		zoom_timer = 0;
	}
	
	/**
	 * Logs only when zoomMapIn is set and zoomTimer has been called at least 2000 times since the
	 * last reset.
	 */
	public void checkZoomLevel() {
		if (zoomMapIn == true && zoom_timer >= zoom_timer_interval) {
			println("ZOOMA UT");
		}
	}
	boolean zoomMapIn = false, zoomMapOut = false;
	int zoom_toggle = 0, toggle_ellipses = 0;
	/**
	 * The quad spans 1512 by 894, half the map dimensions, while its texture coordinates reach the
	 * full 3024 by 1788 in image pixels.
	 */
	public void drawMapBackground() {
		pushMatrix();
		translate(-move_x, -move_y, 850 - move_z);
		pushMatrix();
		translate(0, 0);
		beginShape(QUADS);
		texture(world_map);
		vertex(0, 0, 0, 0);
		vertex(map_width / 2, 0, map_width, 0);
		vertex(map_width / 2, map_height / 2, map_width, map_height);
		vertex(0, map_height / 2, 0, map_height);
		endShape();
		popMatrix();
		popMatrix();
	}
	public void scrollMapUp() {
	}

	public void makeCoords() {
		// Float division: 3024 / 10 gives 302.4 and 1788 / 10 gives 178.8.
		map_longitude = map_width / map_longitude_step;
		map_latitude = map_height / map_latitude_step;
	}
	
	// fixed offsets used to scatter pyramids around a place
	int[] rand_lookup = new int[] {
			-3,11,-4,13,-15,3,-7,-6,4,-5,4,-9,4,5,7,2,8,15,-12,9,0,-14,15,6,-5,7,11,12,13,14,-1,-5,-1,-9,-10,7,0,0,-1,1,1,10,8,-11,0,10,-5,0,-4,10,8,-10,2,-13,2,-5,0,8,0,14,-3,-13,-10,6
			};
	
	int drawPyramid_progression_counter = 0;
	
	float map_longitude, map_latitude;
	float map_longitude_step = 10, map_latitude_step = 10;
	
	public class Pyramid {

		int x1, x2, x3, x4;
		int y1, y2, y3, y4;
		int u1, u2, u3, u4;
		int v1, v2, v3, v4;

		Pyramid() {}

		/**
		 * Integer division makes the quad a tenth of the texture in each direction while u and v
		 * span the whole image, so a 300 by 400 texture becomes a 30 by 40 quad.
		 */
		Pyramid(int width, int height) {
			x1 = 0;
			y1 = 0;
			u1 = 0;
			v1 = 0;
			x2 = width / 10;
			y2 = 0;
			u2 = width;
			v2 = 0;
			x3 = width / 10;
			y3 = height / 10;
			u3 = width;
			v3 = height;
			x4 = 0;
			y4 = height / 10;
			u4 = 0;
			v4 = height;
		}

		/**
		 * Appends the index of the largest element not above value (at most 2048 up to 4096) and
		 * recurses on the remainder. Above 4096, the count of 4096s goes to p_amount[0] and is
		 * recursed on instead. State persists between calls, so on a fresh instance 13 yields
		 * [0,3,2,0].
		 */
		public int[] getValues(int value) {
			int nof_pyramids = 0;
			int index = 0;
			if (value > elements[elements.length - 1]) {
				nof_pyramids = value / elements[elements.length - 1];
				index = elements.length - 1;
				p_amount[0] = nof_pyramids;
			} else {
				for (int k = 0; value >= elements[k] && k < elements.length - 1; k++) {
					nof_pyramids = value - elements[k];
					index = k;
				}
			}

			temp_counter++;

			p_amount = expand(p_amount, p_amount.length + 1);
			p_amount[temp_counter] = index;

			if (nof_pyramids > 0) {
				getValues(nof_pyramids);
			}
			return p_amount;
		}

		public int[] p_amount = new int[1];
		public int temp_counter = 0;
		public int[] elements = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096 };
	}
	
	public class Place {
		float longitude, latitude, altitude;
		String country;
		int visitors;
		float size;
		int scale = 60;
		
		public int[] elements = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096 };

		public int[] populationlist = new int[0];


		/**
		 * The first parsed column arrives as in_lat and the second as in_long.
		 */
		Place(double in_lat, double in_long, double in_alt, String in_country,
				int in_visitors) {
			longitude = (float) in_long * 2;
			latitude = (float) in_lat * 4;
			altitude = (float) in_alt;
			country = in_country;
			visitors = in_visitors;
			// The net result is longitude = 4 × input longitude and latitude = -8 × input
			// latitude, so longitude 10 becomes 40.
			longitude = longitude * 2;
			latitude = latitude * (-2);
			initAmount(visitors);
		}

		public void initAmount(int amount) {
		}

		/**
		 * Takes the natural log truncated to an int, then log10 of that, times 60. For example,
		 * 100000 visitors give ln 11.51, truncated to 11, log10 about 1.041, size about 62.5.
		 */
		public void setSize() {
			size = (float) log10((int) Math.log(visitors))
					* scale;
		}

		public double log10(int x) {
			return Math.log(x) / Math.log(10);
		}

	}
	public class Pyramidcount {
		
		public int[] elements = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024,
				2048, 4096, 8192, 16384, 32768, 65536 };
		
		int visitors;

		Pyramidcount(int in_visitors) {
			visitors = in_visitors;
			println("init(" + visitors + ")");
			init(visitors);
		}

		public void init(int value) {
			getValues(value);
		}

		public int elements_index = elements.length-1;
	    /**
	     * Both arrays start with one zero slot and grow by one per stored entry, written at their
	     * counters, so they always end with a trailing 0.
	     */
	    public int[] storage_icons = new int[1];
		public int storage_icons_counter = 0;
	    public int[] storage_nof_pyramids = new int[1];
		public int storage_nof_pyramids_counter = 0;
		
		// splits value into counts of the largest fitting icon sizes, recursing on the remainder
		public void getValues(int value) {
			// Greedy split from the largest element down. elements_index only ever decreases and
			// is kept between calls, so init must run once per instance. Icon k is the texture for
			// 2^k, one above elements_index. For example, 100 stores icon 6 ×1 (64), icon 5 ×1 (32)
			// and icon 2 ×1 (4), giving icons [6,5,2,0] and counts [1,1,1,0].
			if(value>=elements[elements_index])
			{
				int nof_pyramids = value/elements[elements_index];
				int rest = value-(nof_pyramids*elements[elements_index]);
				if (value > 0 && elements_index > 0)
				{
					storage_icons = expand(storage_icons, storage_icons.length + 1);
					storage_icons[storage_icons_counter] = elements_index + 1;
					storage_icons_counter++;
										
					storage_nof_pyramids = expand(storage_nof_pyramids, storage_nof_pyramids.length + 1);
					storage_nof_pyramids[storage_nof_pyramids_counter] = nof_pyramids;
					storage_nof_pyramids_counter++;
					
					println("[ elements_index " + elements_index + " ] \t[ visitors " + value + " ] \t [ nof_pyramids " + nof_pyramids + " ]");
					getValues(rest);	
				}
			}
			else if(value<elements[elements_index])
			{
				// Values below 2, such as 0 or 1, walk the index down to 0 and end with nothing
				// stored.
				if (elements_index > 0)
				{
					elements_index--;
					getValues(value);
				}
			}
			else 
			{
				println("THE END");
			}
		}
	}

	static public void main(String[] passedArgs) {
		// --present fills the screen over a #666666 surround without a stop button, and the last
		// argument names this class as the sketch.
		String[] appletArgs = new String[] { "--present", "--bgcolor=#666666", "--hide-stop", "pyramidmap" };
		PApplet.main(appletArgs);
	}
}
