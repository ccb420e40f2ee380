package com.sms.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
El problema es que los números reales están ordenados, pero no son contables, como sí sucede con los números 
naturales o los enteros. Por ello, es imposible devolver al siguiente número real de otro dado de forma exacta. 
El resultado no será exacto y podremos encontrarnos ante problemas de precisión de la máquina. Además, 
a medida que trabajemos con números mayores, la precisión será menor.
 */

public class Funciones {
	
	
	public static double Redondear(double valor_a_redondear, int decimales) {
		double redondeo_decimal = (int) Math.pow(10, decimales);
		valor_a_redondear = valor_a_redondear * redondeo_decimal;		
		valor_a_redondear = Math.rint(valor_a_redondear);		
		valor_a_redondear = valor_a_redondear / redondeo_decimal;

		return valor_a_redondear;
	}

	//Si existe conexin con alguna red
	public boolean isConnectedToInternet(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null)
				for (int i = 0; i < netInfo.length; i++)
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) 
						return true;					
		}
		return false;
	}

	//Digito de los numeros
	public String checkDigit_DP(int number) {	     
		return number <= 9 ? "0" + number : String.valueOf(number); 
	}
}
