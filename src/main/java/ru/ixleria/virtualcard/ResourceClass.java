/*
 * Turns a size number from a fixed set into a pixel size read from the app's dimension resources,
 * using the Context supplied to the constructor. Numbers outside that set are returned unchanged.
 */
package ru.ixleria.virtualcard;

import android.content.Context;
import android.view.View;

public class ResourceClass {
    /**
     * Context whose resources Size reads; it must be non-null whenever Size receives a value that
     * appears in the table.
     */
    private Context con;


    public ResourceClass(Context cn){
        super();
        con = cn;
    }

    /**
     * Checks dp against a chain of known keys, and on the first match replaces it with that
     * dimension resource's getDimension pixel value cast to int, which truncates any fraction
     * (10.75f becomes 10). For example, Size(7) returns the pixel value of R.dimen.seven truncated
     * to an int, while Size(11) and Size(-3) match no key and come back as 11 and -3.
     */
    public int Size(int dp){
		// Set after the first replacement so that later tests are skipped. The replaced h is
		// already a pixel value that could equal a later key: if R.dimen.ten resolved to 20
		// pixels, the test for 20 would otherwise apply a second lookup.
		boolean fl = false;
		int h = dp;
		// The int is widened to double for this comparison, so only an input of 0 matches here.
		if (h == 0.0){ h = (int)(con.getResources().getDimension(R.dimen.zero)); fl=true;}
		if  (h == 0.5 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.zero_five)); fl=true;}
		if  (h == 1 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one)); fl=true;}
		if  (h == 2 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.two)); fl = true;}
		if  (h == 3 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.three)); fl = true;}
		if  (h == 4 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.four)); fl = true;}
		if  (h == 5 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.five)); fl = true;}
		if  (h == 6 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.six));fl = true;}
		if  (h == 7 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.seven));fl = true;}
		if  (h == 8 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.eight));fl = true;}
		if  (h == 9 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.nine));fl = true;}
		if  (h == 10 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.ten));fl = true;}
		if  (h == 15 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.fifteen));fl = true;}
		if  (h == 18 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.eighteen));fl = true;}
		if  (h == 20 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.twenty));fl = true;}
		if  (h == 25 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.twenty_five)); fl = true;}
		if  (h == 30 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.thirty)); fl = true;}
		if  (h == 35 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.thirty_five)); fl = true;}
		if  (h == 40 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.forty)); fl = true;}
		if  (h == 45 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.forty_five)); fl = true;}
		if  (h == 50 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.fifty)); fl = true;}
		if  (h == 65 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.sixty_five)); fl = true;}
		if  (h == 68 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.sixty_eight)); fl = true;}
		if  (h == 70 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.seventy)); fl = true;}
		if  (h == 80 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.eighty)); fl = true;}
		if  (h == 90 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.ninety)); fl = true;}
		if (h == 95 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.ninety_five)); fl = true;}
		if  (h == 100 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.hundred)); fl = true;}
		if (h == 120 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_twenty)); fl = true;}
		if  (h == 130 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_thirty)); fl = true;}
		if (h == 140 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_forty)); fl = true;}
		// The keys are all distinct, so testing 135 after 140 leaves the result unchanged.
		if (h == 135 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_thirty_five)); fl = true;}
		if  (h == 150 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_fifty)); fl = true;}
		if  (h == 160 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_sixty)); fl = true;}
		if  (h == 165 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_sixty_five)); fl = true;}
		if  (h == 180 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.one_hundred_eighty)); fl = true;}
		if  (h == 200 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.two_hundred)); fl = true;}
		if  (h == 220 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.two_hundred_and_twenty)); fl = true;}
		if  (h == 230 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.two_hundred_and_thirty)); fl = true;}
		if  (h == 250 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.two_hundred_and_fifty)); fl = true;}
		// No test follows this one, so there is no need to set fl here.
		if  (h == 260 && !fl){ h = (int)(con.getResources().getDimension(R.dimen.two_hundred_and_sixty));}
		// Returns the converted pixel size, or the input unchanged when no key matched.
		return h;
    }


    public void setBackgroundDrawable(View v,String resource){
        resource.equalsIgnoreCase("grayLight");
    }
}
