/*
 * Draws the blackjack table and runs its deal and coin animations. The constructor loads a small
 * or a medium image set by screen height, lays out the screen and starts the game loop of
 * BJPartida on its own thread. paint reads the game's hands, state, bet and result. It also reads
 * animacion, tipoAnim and tick, which run sets on a separate animation thread started by animar.
 * The game thread calls animar and then joins hiloAnim, so each animation finishes before the game
 * goes on.
 */
package blackjack;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BJCanvas extends Canvas implements Runnable {
    
    public static final int DELAY_TICK = 50;
    public static final int NUM_TICKS = 14;
    /**
     * Sizes posmon, so the number of coins in a bet must stay below this.
     */
    public static final int MAX_APUESTA = 128;
    MIDlet myMIDlet;
    Display myDisplay;
    Random azar = new Random();
    Image     imgCartas;
    Image     imgMazo;
    Image     imgReverso;
    Image     imgMarcos;
    Image     imgMoneda;
    Image     imgMensajes;
    Font      fntRes = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,Font.SIZE_LARGE);
    int carLx, carLy, slx;
    int marLx, marLy;
    int monLx, monLy;
    int menLy;
    int lx,ly,x0,x1,x2,lxt,lyt,y0,y1,y2,y3,dxc,dyc,dym;
    /**
     * Screen position of each bet coin, with entry i for coin i. Only entries 0 to apuesta-1 are
     * filled and drawn.
     */
    public int posmon[][] = new int[MAX_APUESTA][2];
    BJPartida partida;
    public boolean animacion;
    public int tipoAnim;
    public int tick;
    public Thread hiloAnim=null;
    public Thread hiloPartida=null;
   
    public BJCanvas(MIDlet midlet) {
        this.myMIDlet = midlet;
        myDisplay = Display.getDisplay(myMIDlet);
        try {
            // Screens shorter than 162 pixels get the small image set and tighter spacing.
            if (getHeight() < 162) {
                imgCartas  = Image.createImage (getClass().getResourceAsStream("/CartasS.png"));
                imgMazo    = Image.createImage (getClass().getResourceAsStream("/MazoS.png"));
                imgReverso = Image.createImage (getClass().getResourceAsStream("/ReversoS.png"));
                imgMarcos  = Image.createImage (getClass().getResourceAsStream("/MarcosS.png"));
                imgMoneda  = Image.createImage (getClass().getResourceAsStream("/MonedaS.png"));
                imgMensajes= Image.createImage (getClass().getResourceAsStream("/MensajesS.png"));
               x0=3; y0=3; dxc=20; dyc=3; dym=2; 
            } else {
                imgCartas  = Image.createImage (getClass().getResourceAsStream("/CartasM.png"));
                imgMazo    = Image.createImage (getClass().getResourceAsStream("/MazoM.png"));
                imgReverso = Image.createImage (getClass().getResourceAsStream("/ReversoM.png"));
                imgMarcos  = Image.createImage (getClass().getResourceAsStream("/MarcosM.png"));
                imgMoneda  = Image.createImage (getClass().getResourceAsStream("/MonedaM.png"));
                imgMensajes= Image.createImage (getClass().getResourceAsStream("/MensajesM.png"));
               x0=5; y0=5; dxc=30; dyc=4; dym=2;
            } 
            // The card sheet is a grid of 13 ranks across by 4 suits down. Card code c is drawn
            // from column c%13 and row c/13, so c=27 comes from row 2, column 1.
            carLx = imgCartas.getWidth() / 13;
            carLy = imgCartas.getHeight() / 4;
            marLx = imgMarcos.getWidth();
            // The frame sheet holds 4 stacked frames: rows 0 and 1 for the player (idle or
            // active), rows 2 and 3 for the casino.
            marLy = imgMarcos.getHeight() / 4;
            monLx = imgMoneda.getWidth();
            monLy = imgMoneda.getHeight();
            // The message sheet holds 4 rows, chosen by partida.resultado.
            menLy = imgMensajes.getHeight() / 4;
            // Each further card in a hand is shifted by a third of a card width, so the cards
            // overlap.
            slx = carLx / 3;
        } catch (IOException e) {
            e.printStackTrace();
        }
    redimensionar();
    partida=new BJPartida(this);  
    hiloPartida=new Thread(partida);
    hiloPartida.start();
    }  
    
    /**
     * Lays out the player row at y0, the casino row at y1, and the deck and betting area at y2;
     * the betting area starts at x2 and is lxt wide.
     */
    protected void redimensionar(){
        lx = getWidth(); 
        ly = getHeight(); 
        y1 = y0+marLy+dym; 
        y2 = y1+marLy+y0;
        x1 = x0+dxc; x2 = x0+imgMazo.getWidth()+y0; lxt=lx-x2-x0;
        lyt= imgMazo.getHeight();
        y3 = y2+lyt+y0;
    }
    
    protected void paint(Graphics g) {
        // Recomputes the layout whenever the canvas size differs from the stored one.
        if (lx!=this.getWidth() || ly!= this.getHeight()) {redimensionar();}
        g.setColor(0,190,30);
        g.fillRect(0, 0, lx, ly);
        boolean jugJug = partida.estado==BJPartida.EST_JUGADOR;
        boolean jugCas = partida.estado==BJPartida.EST_CASINO;
        g.drawRegion(imgMarcos,0, marLy*(jugJug?1:0),marLx,marLy, 0, x0, y0, 0);
        int nj=partida.mazoJug.getNum();
        // The card being dealt is already in the hand, so it is hidden here while its back flies
        // in; it shows once the animation ends.
        if (animacion && tipoAnim==0) nj--;
        int c,m,v;
        for (int i=0; i<nj; i++) {
            c=partida.mazoJug.getCarta(i);
            m=c/13; v=c%13;
            g.drawRegion(imgCartas, v*carLx, m*carLy, carLx, carLy, 0, x1+i*slx, y0+dyc, 0);
        }
        g.drawRegion(imgMarcos,0, marLy*(jugCas?3:2),marLx,marLy, 0, x0, y1, 0);
        int nc=partida.mazoCas.getNum();
        if (animacion && tipoAnim==1) nc--;
        for (int i=0; i<nc; i++) {
            c=partida.mazoCas.getCarta(i);
            m=c/13; v=c%13;
            g.drawRegion(imgCartas, v*carLx, m*carLy, carLx, carLy, 0, x1+i*slx, y1+dyc, 0);
        }
        g.setColor(255, 255, 255);
        if (partida.estado==BJPartida.EST_FINAL) {
            g.drawRegion(imgMensajes, 0, partida.resultado*menLy, imgMensajes.getWidth(), menLy, 0, lx/2, y2, Graphics.HCENTER | Graphics.TOP);
            g.setFont(fntRes);
            g.drawString("Balance: " + partida.balance + " euros.",lx/2,ly-5, Graphics.HCENTER + Graphics.BOTTOM);          
        } else {
            g.drawImage(imgMazo, x0, y2, 0);
            g.setColor(0,128,10);
            g.fillRect(x2, y2, lxt, lyt);
            // During the coin animations (types 2 and 3), the coins are drawn only by the moving
            // code below.
            if (!animacion || tipoAnim<2)
                for (int i=0; i<partida.apuesta; i++) 
                    g.drawImage(imgMoneda, posmon[i][0], posmon[i][1], 0);
        }
        if (animacion) {
            int yf,xf,x,y;
            switch (tipoAnim) {
                case 0: //Nueva Carta para Jugador
                    yf=y0+4;
                    xf=x1+nj*slx;
                    // Linear move from the deck to the card's slot. tick runs from 0 to 13, so
                    // with x0=5 and xf=95, tick 7 gives 5+90*7/14=50.
                    x=x0+(xf-x0)*tick/NUM_TICKS;
                    y=y2+(yf-y2)*tick/NUM_TICKS;
                    g.drawImage(imgReverso, x,y, 0);
                    break;
                case 1: //Nueva Carta para Casino
                    yf=y1+4;
                    xf=x1+nc*slx;
                    x=x0+(xf-x0)*tick/NUM_TICKS;
                    y=y2+(yf-y2)*tick/NUM_TICKS;
                    g.drawImage(imgReverso, x,y, 0);
                    break;
                case 2: //Se mueven monedas a la zona de jugador
                case 3: //Se mueven monedas a la zona de casino
                    xf=x0-monLx;
                    // Coins leave past the left edge, towards the player's row or the casino's,
                    // each one 3 pixels lower than the one before.
                    yf=(tipoAnim==2?y0+4:y1+carLy/2);
                    for (int i=0; i<partida.apuesta; i++) {
                        x=posmon[i][0]+(xf-posmon[i][0])*tick/NUM_TICKS; 
                        y=posmon[i][1]+(yf+3*i-posmon[i][1])*tick/NUM_TICKS;
                        g.drawImage(imgMoneda, x,y, 0);
                    }  break;
            }
        }
    }
    
    /**
     * Only stores the game action; the game thread polls it.
     */
    protected void keyPressed(int keyCode){
        partida.setTecla(this.getGameAction(keyCode));
    }
        
    /**
     * Only coins from antVal up get new random places, so coins already shown keep their
     * positions. Random.nextInt needs a positive bound, so the betting area must be wider and
     * taller than a coin.
     */
    public void nuevaApuesta(int antVal){
        for (int i=antVal; i<partida.apuesta; i++) {
            posmon[i][0]=x2+azar.nextInt(lxt-monLx);
            posmon[i][1]=y2+azar.nextInt(lyt-monLy);
        }
    }
    
    /**
     * Callers join hiloAnim after this to wait for the animation to end.
     */
    public void animar(int tipo){ 
        tipoAnim=tipo;
        if (hiloAnim!=null && hiloAnim.isAlive()) hiloAnim.interrupt();
        hiloAnim=new Thread(this);
        hiloAnim.start();
    }

    /**
     * Shows NUM_TICKS frames, 50 ms apart, about 700 ms in all, with animacion true while they
     * run.
     */
    public void run(){
        animacion=true;
        tick=0;
        while (tick<NUM_TICKS) {
            repaint();
            try {
                Thread.sleep(DELAY_TICK);
            } catch (InterruptedException ie) {
            }
            tick++;
        }
        animacion=false;
    }
}
