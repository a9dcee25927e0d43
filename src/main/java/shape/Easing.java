/*
 * Maps a progress value through one of sixteen numbered easing curves: sine, quadratic, cubic and
 * circular, each in In, Out, InOut and OutIn forms in that order. Inputs are expected in 0..1, and
 * every curve shown maps 0 to 0 and 1 to 1, up to float rounding. A type outside 1..16 falls
 * through the switch and returns the input unchanged, which is a linear curve.
 */
package shape;

public abstract class Easing {

    /**
     * Cases 1 to 3 return straight from the switch; the others overwrite input and break to the
     * shared return.
     */
    static float interpolate ( final int type, float input ) {
        
        switch ( type ) {
            
            // The input == 1 check pins the end value to exactly 1 without relying on how
            // cos(PI/2) rounds.
            case 1: return (float) ( input == 1 ? 1 : 1 + (-Math.cos( input * Math.PI / 2 ) ) );                                                          // easeInSine 
            case 2: return (float) Math.sin( input * Math.PI / 2 );                                                                                        // easeOutSine
            case 3: return (float) ( -0.5 * ( Math.cos( Math.PI * input ) - 1 ) );                                                                         // easeInOutSine
            case 4: {                                                                                                                                      // easeOutInSine
                           // The first half is the Out sine curve squeezed into 0..0.5, and the
                           // second half the In sine curve lifted into 0.5..1. At 0.25 this gives
                           // sin(PI/4)/2 ≈ 0.354, and at 0.5 the second branch gives exactly 0.5,
                           // so the halves meet.
                           if ( input < 0.5f )       input =   (float) (         Math.sin( input * 2 * Math.PI / 2 ) / 2 );
                      else                           input =   (float) ( input * 2 - 1 == 1 ? 1 : 1 + (-Math.cos( ( input * 2 - 1) * Math.PI / 2 ) ) ) / 2 + 0.5f;
                    }
                    break;
            case 5: input *= input; break;                                                                                                                 // easeInQuad
            case 6: input = - input *( input - 2 ); break;                                                                                                 // easeOutQuad 
            case 7: {                                                                                                                                      // easeInOutQuad
                          // Doubles the input and splits at the midpoint: 0.25 gives (0.5*0.5)/2 =
                          // 0.125, and 0.75 gives ((0.5*(0.5-2))-1)*-0.5 = 0.875, its mirror.
                          if ( input * 2 < 1 )     input = ( input * 2 * input * 2 ) / 2;
                          else                     input = ( ( (input * 2 - 1)*( (input * 2 - 1) -2 ) ) - 1 ) * -0.5f;
                    }
                    break;
            case 8: {                                                                                                                                      // easeOutInQuad
                          // Out curve on the first half, In curve on the second: 0.25 gives
                          // -(0.5*(0.5-2))/2 = 0.375.
                          if ( input < 0.5f )      input = - ( ( input * 2 ) * ( ( input * 2 ) - 2 ) ) / 2;
                          else                     input = ( input * 2 - 1 ) * ( input * 2 - 1 ) / 2 + 0.5f;
                    }
                    break;
            case 9: input *= input * input; break;                                                                                                         // easeInCubic
            // The pre-decrement shifts input by -1 before the product, so 0.5 becomes -0.5 and the
            // result is -0.125 + 1 = 0.875.
            case 10:                     input = ( ( --input ) * input * input + 1 )  ; break;                                                             // easeOutCubic
            case 11:{                                                                                                                                      // easeInOutCubic
                        // Scales to 0..2; the else branch shifts down by 2 so the cubic rises
                        // toward 0 from below, e.g. 0.75 -> 1.5 -> -0.5 -> 0.5*(-0.125+2) =
                        // 0.9375.
                        input *= 2;                                                      
                        if ( input < 1 )         input = ( 0.5f * input * input * input );
                        else { input -= 2;       input = ( 0.5f *( input * input * input + 2 ) ) ; }
                    }
                    break;
            case 12:{                                                                                                                                      // easeOutInCubic
                        // Both halves use the term 2x-1: 0.25 gives ((-0.5)^3+1)/2 = 0.4375, and
                        // at 0.5 both branches give 0.5.
                        if ( input < 0.5f )      input = ( ( (input * 2 - 1) * (input * 2 - 1) * (input * 2 - 1) + 1 ) / 2 );
                        else                     input = ( (input * 2 - 1) * (input * 2 - 1) * (input * 2 - 1) / 2 + 0.5f );
                    }
                    break;
            case 13://easeInCirc
                    // Lower quarter circle: 0.5 gives -(sqrt(0.75)-1) ≈ 0.134.
                    input = (float) -(  Math.sqrt( 1 - ( input * input ) ) - 1 ); break;
            
            case 14://easeOutCirc
                    input = (float) Math.sqrt( (1 - ( ( input - 1) *( input - 1) ) ) ); break;
            
            case 15:{//easeInOutCirc
                        // The input -= 2 inside the second branch moves the doubled value into
                        // -1..0 before squaring: 0.75 becomes 1.5, then -0.5, giving
                        // 0.5*(sqrt(0.75)+1) ≈ 0.933.
                        input *= 2;
                        if ( input < 1 )         input = (float) ( -0.5 * ( Math.sqrt( 1 - ( input * input ) ) - 1 ) );
                        else                     input = (float) (  0.5 * ( Math.sqrt( 1 - ( ( input -= 2) * input ) ) + 1 ) );
                    }
                    break;
                    
            case 16: {//easeOutInCirc
                          // 0.25 gives sqrt(1-0.25)/2 ≈ 0.433; the second half is the In circle
                          // scaled by half and raised by 0.5.
                          if ( input < 0.5 )  {  input = ( (float) Math.sqrt( (1 - ( ( input * 2 - 1 )*( input * 2 - 1 ) )) ) ) / 2; }
                          else                { input = - ( (float) (Math.sqrt( 1 - ( ( input * 2 - 1) * ( input * 2 - 1 ) ) ) - 1) ) / 2 + 0.5f; }
                     }
                     break;
        }
        
        return input;
    }

}
