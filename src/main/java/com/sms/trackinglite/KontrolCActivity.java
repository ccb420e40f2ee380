package com.sms.trackinglite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KontrolCActivity extends Activity {
	int requestCode;
	ClsLog_NoSize status_log = new ClsLog_NoSize();
	public static boolean ENABLE_STATUSLOG;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        configData ini = new configData(this);
        ENABLE_STATUSLOG = ini.is_enable_statuslog();
        
        setContentView(R.layout.main);
        
        //Al inicio invoca la pantalla de login
        Intent intent=new Intent(this, frmLogin.class);
	    startActivityForResult(intent,requestCode);
    }
 
    /** Resultado por el intent login forms*/
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Intent intent;
      switch(resultCode){
         case 1:
             //El usuario quiere iniciar el servicio
             intent=new Intent(this, frmLogin.class);
             startActivityForResult(intent,requestCode);
            break;
         case 3:
            //El usuario quiere cerrar la aplicación
             finish();
            break;
         case 4:
            //El usuario quiere cambiar de usuario
             intent=new Intent(this, frmLogin.class);
             startActivityForResult(intent,requestCode);
            break;
         case 5:
           //El usuario quiere ir a la configuración
             intent=new Intent(this, frmConfig.class);
             startActivityForResult(intent,requestCode);
       	break;
     }
   }
}
