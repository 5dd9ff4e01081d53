import javax.microedition.lcdui.Graphics;

public class IBP2 extends TopScoreMidlet{
    
    public IBP2(){
        super(new LevelCanvas(), true, true, new int[]{0xFFFFFF, 0x0});

        ((LevelCanvas)this.canvas).loadConfig("/config.dat");
        ((LevelCanvas)this.canvas).layoutBar();
    }
    
    public final void paintProgress(Graphics g, int percentage) {
       
        g.setColor(0xFFFFFF);
       g.fillRect(0,0,this.canvas.getWidth(),this.canvas.getHeight());
       
           g.setColor(0x0);
          
          g.drawRect(1,79,125,16);
          int segmentWidth=2;
          int segmentX=0;
          int red;
          int green;
          int blue;

           for(int f=0;f<percentage;f++){
            // Each percent fills its share of the 124 pixels inside the frame drawn at x=1, so
            // 100 reaches x=125.
            segmentX=2+124*f/100;
            segmentWidth=2+124*(f+1)/100-segmentX;
               
                 // Gradient runs from (255,0,0) at f=0 toward (183,238,255); with percentage 50,
                 // f=25 gives (219,119,127). The division only happens inside the loop, so
                 // percentage 0 draws just the frame.
                 red=255+((183-255)*(f))/percentage;
                 green=0+((238-0)*(f))/percentage;
                 blue=0+((255-0)*(f))/percentage;
                 g.setColor(red,green,blue);
                 
                 // shrink the segment so the bar stays inside the frame
                 if(segmentX+segmentWidth>=127)segmentWidth-=2;
                 g.fillRect(segmentX,80,segmentWidth,15);
                 
                }//final del for
            
            
    }//final del un paint
	
	   public final void showScreen() {
        baseColor = 0x00FFFFFF;
        // States 1 and 11 get a black base colour, all others white, set before the superclass
        // draws.
        if (screenState == 1) {
            baseColor = 0x000000;
        } else if (screenState == 11) {
            baseColor = 0x000000;
        }
        super.showScreen();
    }
	
	
  static {
         screenMode = 3;
    }

    
}
