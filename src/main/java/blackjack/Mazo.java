/*
 * Holds a pile of card codes 0 to 51 in a fixed array of 52 with a count. Cards are drawn at
 * random and the gap is closed by shifting down, so the remaining order is kept. The draw pile,
 * discards and hands pass codes between them, so together they must never hold more than 52.
 */
package blackjack;

import java.util.Random;

public class Mazo{
    private static Random azar = new Random();
    private int cartas[] = new int[52];
    private int num;
    
    public Mazo(){
        vaciar();
    }
    
    public void vaciar(){
        num=0;
    }
    
    public boolean estaVacio(){
        return (num<=0);
    }
    
    public void completar(){
        num= 52;
        for (int i=0; i<num; i++) cartas[i]=i;
    }
    
    public int getNum(){ return num;}
    
    public int getCarta(int index){ return cartas[index];}
    
    public void incluir(int carta){
        cartas[num++]=carta;
    }
    
    public void anadir(Mazo otro){
        for (int i=0; i<otro.getNum(); i++) incluir(otro.getCarta(i));
        otro.vaciar();
    }
    
    public int extraeAzar(){
        int ind=(num<=1?0:azar.nextInt(num));
        int car=cartas[ind];
        num--;
        for (int i=ind; i<num; i++) cartas[i]= cartas[i+1];
        return car;
    }

}
