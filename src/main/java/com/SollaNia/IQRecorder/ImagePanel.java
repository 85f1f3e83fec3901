package com.SollaNia.IQRecorder;

import com.swtdesigner.SwingResourceManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;

/**
 * Draws one image inside a 2-pixel bevel border. Playback panels also zoom on click and pan on
 * drag, keeping a 4:3 frame; other panels stretch the image to fit.
 */
public class ImagePanel extends JPanel {
	// This is the full-size image to display
	private Image currentImage;
	
	// This is the zoom factor for each zooming action (2^(1/8)). 
	private final double zoomFactor = 1.0905077326652577; 
	// This is the current magnified size.
	private double currentZoom = 1.0;
	// This is the panel display width and height.
	private int displayWidth;
	private int displayHeight;
	// This is the up-left point position.  
	private int anchorX = 2;
	private int anchorY = 2;
	// This is the magnified size.
	private double targetHeight;
	private double targetWidth;
	// Indicate if this object is for playback panel.
	private boolean isPlaybackPanel;
	
	// These fields are used for dragging the image.
	private int dragFromX = 0;
	private int dragFromY = 0;
	// Label indicating still loading the stream relating to this panel.
	private final JLabel lblLoading = new JLabel();
	
	private Cursor zoomCursor;
	
	public ImagePanel() {
		super();
	
		setBevelBorder();
		try{
			// Failures here are only printed, so the panel is still built, possibly without its
			// listeners or label.
			jbInit();
		}catch(Throwable e){
			e.printStackTrace();
		}
		ImageIcon img = SwingResourceManager.getIcon(PlaybackPanel.class, "Image/magplus.gif");
		Image magplusImg = img.getImage();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		
		// The hotspot is the top-left pixel of the cursor image.
		zoomCursor = toolkit.createCustomCursor(magplusImg,  new Point(0,0), "zoomCursor");
	}
	
	private class ThisMouseListener extends MouseInputAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			ImagePanel.this.this_mousePressed(e);			
		}
		@Override
		public void mouseClicked(MouseEvent e) {
			ImagePanel.this.this_mouseClicked(e);			
		}
		@Override
		public void mouseDragged(MouseEvent e) {
			ImagePanel.this.this_mouseDragged(e);				
		}
	}
	
	/**
	 * This method initializes this
	 */
	private void jbInit() throws Exception {
	this.addMouseMotionListener(new ThisMouseListener());

	// A null layout lets the loading label keep the absolute bounds set below.
	this.setLayout(null);
	this.addMouseListener(new ThisMouseListener());

	this.add(lblLoading);

	lblLoading.setForeground(new Color(51, 153, 153));
	lblLoading.setFont(new Font("", Font.BOLD, 14));
	lblLoading.setText("Loading...");
	lblLoading.setBounds(10,15,95,25);

	}
	private void setBevelBorder() {	
		Border raisedBevel = BorderFactory.createRaisedBevelBorder();
		Border loweredBevel = BorderFactory.createLoweredBevelBorder();
		Border compBorder = BorderFactory.createCompoundBorder(raisedBevel, loweredBevel);
		this.setBorder(compBorder);
	}	
	public void init(boolean isPlaybackPanel) {


		// Indicate this object is for playback panel.
		this.isPlaybackPanel = isPlaybackPanel;
		// 4 pixels are removed for the 2-pixel border on each side. paintComponent recomputes
		// these whenever the panel size differs.
		displayWidth = this.getWidth()-4;
		displayHeight = this.getHeight()-4;
		targetWidth = displayWidth;
		targetHeight = displayHeight; 

	}
	public void setZoomCursor() {
		this.setCursor(zoomCursor);		
	}
	/**
	 * Display the given image.
	 */
	public void displayImage(Image img) {		
		currentImage = img;		
		
		repaint();
	}
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int currentWidth = getWidth() - 4;
		int currentHeight = getHeight() - 4;
       
		// On resize the anchor is scaled with the panel so the same part of a zoomed image stays
		// in view. For example, anchorX -100 with width 400 becoming 800 gives -200. At zoom 1 the
		// anchor stays at 2.
		if(displayWidth != currentWidth || displayHeight != currentHeight) {
			// Resizing.
			
			// If on zoom mode do the calculation. if not do nothing.
			if(currentZoom > 1) {
				// Get new anchor point.
				anchorX = (int)((anchorX*(currentWidth*1.0/displayWidth)));
				anchorY = (int)((anchorY*(currentHeight*1.0/displayHeight)));			
			}
			displayWidth = currentWidth;
			displayHeight = currentHeight;
			// Resize with the same factor with the original.
			targetWidth = displayWidth * currentZoom;
            targetHeight = displayHeight * currentZoom;					
		}
        
       if(currentImage != null){
        	

    	    
    		if(isPlaybackPanel == false){
    			g.drawImage(currentImage, 2, 2, displayWidth, displayHeight, null);
    		}else{    			    			
    			// Compare between 4:3 and the image aspect ratio. 
       			int imgHeight = currentImage.getHeight(null);
       			int imgWidth = currentImage.getWidth(null);
    			// Integer cross-multiplication tests for exactly 4:3 without rounding, e.g.
    			// 640x480: 480*4 == 640*3 == 1920.
    			if(imgHeight*4 == imgWidth*3){
    				// Reduce or enlarge with ratio 4:3;
    				// Move to keep the aspect ratio.

    				g.drawImage(currentImage, anchorX, anchorY, (int)Math.round(targetWidth), (int)Math.round(targetHeight), null);
    			}
    			else{
    				if(imgWidth*3 > imgHeight*4){
        				// Wide image with larger width-height ratio than 4:3.
        				// Reduce or enlarge with ratio 4:3;
        				// Move to keep the aspect ratio.
        				int adjTargetHeight = (int)Math.round((imgHeight*1.0/imgWidth)*targetWidth);
        				int adjAnchorY = (int)Math.round((targetHeight-adjTargetHeight)/2.0 + anchorY);
        				// If shorter than the panel, it is centred vertically and anchorY is
        				// ignored. Otherwise the bottom edge is pushed down to the panel bottom
        				// and the top edge is kept at or above 2.
        				if(adjTargetHeight < displayHeight){        					
        					adjAnchorY = (int)Math.round((displayHeight-adjTargetHeight)/2.0);
        				}else{
        					int targetY = adjAnchorY + adjTargetHeight;
        					if(targetY < displayHeight){
        						adjAnchorY = adjAnchorY + (displayHeight - targetY);
        					}
        					if(adjAnchorY > 2){
        						adjAnchorY = 2;
        					}
        				}
        				g.drawImage(currentImage, anchorX, adjAnchorY, (int)Math.round(targetWidth), adjTargetHeight, null);        				
        			}else{
        				// Tall image with smaller width-height ratio than 4:3.
        				// Reduce or enlarge with ratio 4:3;
        				// Move to keep the aspect ratio.
        				int adjTargetWidth = (int)Math.round((imgWidth*1.0/imgHeight)*targetHeight);
        				int adjAnchorX = (int)Math.round((targetWidth-adjTargetWidth)/2.0 + anchorX);
        				if(adjTargetWidth < displayWidth){
        					adjAnchorX = (int)Math.round((displayWidth-adjTargetWidth)/2.0);
        				}else{
        					int targetX = adjAnchorX + adjTargetWidth;
        					if(targetX < displayWidth){
        						adjAnchorX = adjAnchorX + (displayWidth - targetX);
        					}
        					if(adjAnchorX > 2){
        						adjAnchorX = 2;
        					}
        				}
        				g.drawImage(currentImage, adjAnchorX, anchorY, adjTargetWidth, (int)Math.round(targetHeight), null);
        			}    
    			}   			
    		}   		
       }     
	}
	public void restoreFullView() {
		this.anchorX = 2;
		this.anchorY = 2;
		this.targetWidth = displayWidth;
		this.targetHeight = displayHeight;
		this.currentZoom = 1.0;
		
		this.repaint();		
	}
	protected void this_mouseClicked(MouseEvent e) {
		
		// Zoom in and zoom out with left button and right button, respectively.
		// Do this only for playback panel.
		if(isPlaybackPanel == false){
			return;
		}	
	
		int clickX = e.getX();
		int clickY = e.getY();
		
		double currentWidth = targetWidth;
		double currentHeight = targetHeight;
		
		if(SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)){
			// Magnify the size.
			if(SwingUtilities.isRightMouseButton(e)){
				// Each step is 2^(1/8), so eight left clicks double the size and eight right
				// clicks undo them.
				currentZoom /= zoomFactor;
			}else{
				currentZoom *= zoomFactor;
			}
			Logger.log("currentZoom: "+currentZoom);
			
			// Zooming below 1 snaps back to the full view instead of shrinking the image.
			if(currentZoom >= 1.0){
				targetHeight = displayHeight * currentZoom;
				targetWidth = displayWidth * currentZoom;
	
				if(currentZoom > 1.0){
					// Keeps the clicked pixel fixed on screen: click 100, anchor 2, scale 1.0905
					// gives 100 - (int)(98*1.0905) = -6.
					anchorX = clickX - (int)((clickX - anchorX) * targetWidth / currentWidth);
					anchorY = clickY - (int)((clickY - anchorY) * targetHeight / currentHeight);
					// The click point will be on the same position
					// on screen between before and after zoom.
					
					if(anchorX > 2){
						anchorX = 2;
					}
					if(anchorY > 2){
						anchorY = 2;
					}				
					int cordX = (int)targetWidth + anchorX;
					if(cordX < displayWidth){
						// Move to make the border always appear.
						anchorX = anchorX + (displayWidth - cordX);
					}
					int cordY = (int)targetHeight + anchorY;
					if(cordY < displayHeight){
						// Move to make the border always appear.
						anchorY = anchorY + (displayHeight - cordY);
					}
				}else if(currentZoom == 1.0){
					anchorX = 2;
					anchorY = 2;
				}	
				this.repaint();
				setBevelBorder();
			}else {
				currentZoom = 1.0;
				anchorX = 2;
				anchorY = 2;
				restoreFullView();
				return;	
			}
		}else {
			return;
		}
	}
	protected void this_mousePressed(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		// Stores the press offset from the anchor so a drag moves the image with the pointer.
		dragFromX = x - anchorX;
		dragFromY = y - anchorY;
	}
	protected void this_mouseDragged(MouseEvent e) {
		// Panning only happens while zoomed.
		if(currentZoom == 1.0){
			return;
		}
		boolean doRepaint = false;

		int tempCordX = e.getX() - dragFromX;
		int tempCordY = e.getY() - dragFromY;
		
		// Check drag size and update coordinate.
		// The size may not be over the border.
		
		if((targetWidth + tempCordX) > displayWidth && tempCordX < 2){
			doRepaint = true;
			// Move x to the left.
			anchorX = tempCordX;
			
		}
		if((targetHeight + tempCordY) > displayHeight && tempCordY < 2){
			doRepaint = true;
			// Move y to the up.
			anchorY = tempCordY;
		}
		if(doRepaint){
			this.repaint();
		}		
	}

	/**
	 * Let know whether the displayed image is fetching stream.
	 * 
	 * @param visible
	 */
	protected void toggleLoadingLabel(boolean visible){
		lblLoading.setVisible(visible);
		
		if(!visible){
			// Gray when loading is done, white while the stream loads.
			setBackground(new Color(128, 128, 128));
		}else{
			setBackground(Color.WHITE);			
		}
	}
}
