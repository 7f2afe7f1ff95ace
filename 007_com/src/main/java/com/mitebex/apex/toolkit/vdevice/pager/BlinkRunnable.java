/*
 * Holds a task that tells a pager view to take a new message and then blink, on whatever thread
 * runs it. Any exception from those calls goes to the exception logging aspect, then its stack
 * trace is printed, and the task ends normally. The join point handed to the aspect is built once
 * when the class loads, from literals unmasked by a repeating five-key XOR.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class BlinkRunnable implements Runnable{
    
    //scrambled literals, unscrambled once when the class is loaded
    private static final String[] STRINGS = {
        unscramble(scrambledChars("")),
        unscramble(scrambledChars(""))
    };
    
    //join point handed to the exception logging advice
    private static final JoinPoint.EnclosingStaticPart HANDLER_JOIN_POINT;
    static{
        try{
            // Class.forName can throw a checked exception, which is why the whole block sits in a
            // try.
            Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
            HANDLER_JOIN_POINT = factory.makeESJP(unscramble(scrambledChars("")),
                    factory.makeMethodSig("", unscramble(scrambledChars("")), STRINGS[0], "", "", "",
                    unscramble(scrambledChars(""))), 299);
        }catch(Throwable thrown){
            // The throw keyword here only tells the compiler that HANDLER_JOIN_POINT is always
            // assigned; sneakyThrow itself rethrows the original throwable.
            throw sneakyThrow(thrown);
        }
    }
    
    final VDevicePagerView view;
    
    BlinkRunnable(VDevicePagerView view){
        this.view = view;
    }

    public void run(){
        try{
            
            // The new message is taken before the blink starts.
            view.newMessage();
            
            VDevicePagerView.runBlink(view);
            
        }catch(Exception e){
        	ExceptionLogging.aspectOf()
        	        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, HANDLER_JOIN_POINT);
        	e.printStackTrace();
        }
    }
    
    //single character literals carry an extra mask
    private static char[] scrambledChars(String s){
        char[] chars = s.toCharArray();
        // A one-character literal gets both masks on its only character, so its combined key is
        // 0x60 ^ 26 = 122.
        if (chars.length == 1){
            chars[0] ^= 0x60;
        }
        return chars;
    }
    
    private static String unscramble(char[] chars){
        for (int i = 0; i < chars.length; i++){
            int key;
            // Keys repeat every five characters; index 7 gives 7 % 5 = 2, so key 13.
            switch (i % 5){
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 96;
                    break;
            }
            // The array is changed in place; toCharArray gives each call its own array.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
        // The cast to T is erased, so any throwable, checked or not, leaves without a cast check.
        throw (T) thrown;
    }
}
