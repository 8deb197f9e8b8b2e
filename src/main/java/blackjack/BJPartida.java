/*
 * Runs the blackjack rules on its own thread, as a state machine that moves from initial to player
 * to casino to final and back to initial. run busy-waits until the canvas stores a key in tecla,
 * handles it according to estado, then clears it. Dealing moves a random card from the draw pile
 * to a hand and blocks until the canvas animation ends. The hands, state, bet, result and balance
 * are public and read by the canvas paint code.
 */
package blackjack;

import javax.microedition.lcdui.Canvas;

public class BJPartida implements Runnable {
    //Estados posibles de la partida
    public final static int EST_INICIAL=0;
    public final static int EST_JUGADOR=1;
    public final static int EST_CASINO=2;
    public final static int EST_FINAL=3;
    
    //Posibles resultados para la mano
    public final static int RES_BLACKJACK=0;  //Jugador gana con Blackjack  (x3/2)
    public final static int RES_PASO=1;       //Jugador se pasa              (x1)
    public final static int RES_GANAJUG=2;    //Jugador gana sin Blackjack    (x1)
    public final static int RES_GANACAS=3;    //Casino gana                  (x1)
    
    public Mazo mazoBar; //Mazo de robo
    public Mazo mazoDes; //Mazo de descarte
    public Mazo mazoJug;
    public Mazo mazoCas;
    public int estado;
    public int balance=0;
    public int apuesta;
    public int resultado;
    public BJCanvas canvas;
    /**
     * 0 means no key is pending. The UI thread sets it, and the game thread clears it after
     * handling.
     */
    public volatile int tecla=0;
    public volatile boolean fin=false;

    public BJPartida(BJCanvas canvas){
        this.canvas = canvas;
        this.mazoBar = new Mazo(); mazoBar.completar();
        this.mazoDes = new Mazo();
        this.mazoJug = new Mazo();
        this.mazoCas = new Mazo();
        this.apuesta=0;
        this.estado=EST_INICIAL;
    }

    public void cartaAJugador(){
        // An empty draw pile is refilled from the discards first.
        if (mazoBar.estaVacio()) mazoBar.anadir(mazoDes);
        mazoJug.incluir(mazoBar.extraeAzar());
        canvas.animar(0);
        try{
            // Blocks the game thread during the animation. A key pressed in that time is lost when
            // tecla is reset after the step.
            canvas.hiloAnim.join();
        } catch (InterruptedException ex) {ex.printStackTrace();}
        canvas.repaint();
    }

    public void cartaACasino(){
        if (mazoBar.estaVacio()) mazoBar.anadir(mazoDes);
        mazoCas.incluir(mazoBar.extraeAzar());
        canvas.animar(1);
        try{
            canvas.hiloAnim.join();
        } catch (InterruptedException ex) {ex.printStackTrace();}
        canvas.repaint();
    }

    public void mueveMonedas(boolean ganaJug){
        canvas.animar(ganaJug?2:3);
        try{
            canvas.hiloAnim.join();
        } catch (InterruptedException ex) {ex.printStackTrace();}
    }

    /**
     * Starts a hand with a bet of 2 coins, two cards to the player and one to the casino. A player
     * total of 21 ends the hand at once.
     */
    public void nuevaPartida(){
        apuesta=2;
        canvas.nuevaApuesta(0);
        estado=EST_JUGADOR;
        cartaAJugador();
        cartaAJugador();
        cartaACasino();
        if (valorMazo(mazoJug)==21) finalPartida();
    }

    public void finalPartida(){
        int valJug = valorMazo(mazoJug);
        int valCas = valorMazo(mazoCas);
        // Any player 21 pays 3/2 in integer arithmetic, so a bet of 8 becomes 12; tmp keeps the
        // old count so that only the extra coins get placed.
        if (valJug==21) {
            resultado=RES_BLACKJACK;
            int tmp=apuesta;
            apuesta=3*apuesta/2;
            canvas.nuevaApuesta(tmp);
            balance+=apuesta;
        } else if (valJug>21) {
            resultado=RES_PASO;
            balance-=apuesta;
        } else if (valCas<=21 && valCas>=valJug) {
            resultado=RES_GANACAS;
            balance-=apuesta;
        } else {
            resultado=RES_GANAJUG;
            balance+=apuesta;
        }
        boolean ganaJug= resultado==RES_BLACKJACK || resultado==RES_GANAJUG;
        mueveMonedas(ganaJug);
        estado=EST_FINAL;
        canvas.repaint();
        if (ganaJug) {
            canvas.myDisplay.flashBacklight(500);
            } else {
            canvas.myDisplay.vibrate(500);
        }
    }

    /**
     * The casino always draws at least one card and keeps drawing while its total is below 17.
     */
    public void juegoCasino(){
        estado=EST_CASINO;
        do {
        cartaACasino();
        } while (valorMazo(mazoCas)<17);
        finalPartida();
    }

    /**
     * Rank is c%13+1: 1 is an ace and 11 to 13 count as 10. At most one ace is raised to 11, and
     * only if the total stays at or below 21, so A,7 gives 18 but A,7,9 gives 17.
     */
    public int valorMazo(Mazo mazo){
        int res=0;
        int v;
        boolean hayAs=false;
        for (int i=0; i<mazo.getNum(); i++) {
            v=mazo.getCarta(i) % 13 + 1;
            if (v==1) hayAs=true;
            res+=(v>10?10:v);
        }
        if (hayAs && res+10<=21) res=res+10;
        return res;
    }

    public synchronized void setTecla(int key){
        this.tecla=key;
    }

    public synchronized void setFin(boolean valor){
        this.fin=valor;
    }

    public void run(){
        this.fin=false;
        while (!this.fin) {
            // Exit on the table sets fin, which also ends the wait for a key.
            while (this.tecla==0 && !this.fin) Thread.yield();
            if (this.fin) break;
            switch (estado) {
                case EST_INICIAL:
                    nuevaPartida();
                    break;
                case EST_JUGADOR:
                    switch (this.tecla) {
                        case Canvas.UP: //Duplicar Apuesta
                            // Doubled and then paid 3/2, the bet must still fit in posmon.
                            if (3*apuesta>BJCanvas.MAX_APUESTA) {this.tecla=0; continue;}
                            // The doubled bet gets placements for its new upper half of coins
                            // only.
                            apuesta*=2; canvas.nuevaApuesta(apuesta/2);
                            break;
                        case Canvas.RIGHT:
                        case Canvas.FIRE:
                            // Falls through to deal one card.
                            break; //Aceptar Carta
                        case Canvas.DOWN: //Plantarse
                            juegoCasino();
                            this.tecla=0;
                            // The continue skips the shared reset at the end of the loop, so tecla
                            // is cleared here.
                            continue;
                        default:
                            this.tecla=0;
                            continue;
                    }
                    cartaAJugador();
                    // A total of 21 or more ends the hand without the casino playing.
                    if (valorMazo(mazoJug)>=21) finalPartida();
                    break;
                // After a result, any key returns both hands to the discard pile; the next key
                // deals a new hand.
                case EST_FINAL:
                    apuesta=0;
                    estado=EST_INICIAL;
                    mazoDes.anadir(mazoJug);
                    mazoDes.anadir(mazoCas);
                    canvas.repaint();
                    break;
            }
            this.tecla=0;
        }
    }
}
