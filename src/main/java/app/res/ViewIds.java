/*
 * Copies view ids from the generated R class into static int fields, in an upper group lettered A
 * to S and a lower group lettered A to Z. The fields are not final, so they are not constant
 * expressions and cannot be used as switch case labels. Their values are set when the class
 * initialises.
 */
package app.res;

import com.iudesk.android.photo.editos.R;

public abstract class ViewIds {
  /**
   * Upper group: 19 ids, lettered A through S.
   */
  public static int upperIdA = R.id.upperIdA;
  public static int upperIdB = R.id.upperIdB;
  public static int upperIdC = R.id.upperIdC;
  public static int upperIdD = R.id.upperIdD;
  public static int upperIdE = R.id.upperIdE;
  public static int upperIdF = R.id.upperIdF;
  public static int upperIdG = R.id.upperIdG;
  public static int upperIdH = R.id.upperIdH;
  public static int upperIdI = R.id.upperIdI;
  public static int upperIdJ = R.id.upperIdJ;
  public static int upperIdK = R.id.upperIdK;
  public static int upperIdL = R.id.upperIdL;
  public static int upperIdM = R.id.upperIdM;
  public static int upperIdN = R.id.upperIdN;
  public static int upperIdO = R.id.upperIdO;
  public static int upperIdP = R.id.upperIdP;
  public static int upperIdQ = R.id.upperIdQ;
  public static int upperIdR = R.id.upperIdR;
  public static int upperIdS = R.id.upperIdS;
  
  /**
   * Lower group: 26 ids, lettered A through Z.
   */
  public static int lowerIdA = R.id.lowerIdA;
  public static int lowerIdB = R.id.lowerIdB;
  public static int lowerIdC = R.id.lowerIdC;
  public static int lowerIdD = R.id.lowerIdD;
  public static int lowerIdE = R.id.lowerIdE;
  public static int lowerIdF = R.id.lowerIdF;
  public static int lowerIdG = R.id.lowerIdG;
  public static int lowerIdH = R.id.lowerIdH;
  public static int lowerIdI = R.id.lowerIdI;
  public static int lowerIdJ = R.id.lowerIdJ;
  public static int lowerIdK = R.id.lowerIdK;
  public static int lowerIdL = R.id.lowerIdL;
  public static int lowerIdM = R.id.lowerIdM;
  public static int lowerIdN = R.id.lowerIdN;
  public static int lowerIdO = R.id.lowerIdO;
  public static int lowerIdP = R.id.lowerIdP;
  public static int lowerIdQ = R.id.lowerIdQ;
  public static int lowerIdR = R.id.lowerIdR;
  public static int lowerIdS = R.id.lowerIdS;
  public static int lowerIdT = R.id.lowerIdT;
  public static int lowerIdU = R.id.lowerIdU;
  public static int lowerIdV = R.id.lowerIdV;
  public static int lowerIdW = R.id.lowerIdW;
  public static int lowerIdX = R.id.lowerIdX;
  public static int lowerIdY = R.id.lowerIdY;
  public static int lowerIdZ = R.id.lowerIdZ;
}
