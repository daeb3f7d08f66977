/*
 * Shows the stored card balance, the card number with the time of the last update, and a QR code
 * of the card number. onCreateView binds the three views and calls refreshView, which the main
 * activity also calls after reloading data. The QR bitmap is cached together with the number it
 * was made from, so it is rebuilt only when that number changes.
 */
package com.solsarex.schatzkarte_lennestadt;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solsarex.base.DataManager;
import com.solsarex.base.DataObject;

import java.util.Date;

public class LENCardFrament extends Fragment {

  public TextView      guthabenTextView;
  public TextView      cardnumberTextView;
  public ImageView     qrCodeImageView;

  public Bitmap        oldQRCode;
  /**
   * Starts empty, so the first refresh with a non-empty card number always builds a code.
   */
  public String        oldCardnumber = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_card, container, false);
    
    guthabenTextView = (TextView) v.findViewById(R.id.card_guthaben_text);
    cardnumberTextView = (TextView) v.findViewById(R.id.card_cardnumber_text);
    qrCodeImageView = (ImageView) v.findViewById(R.id.card_qr_code);
    
    refreshView();
    
    return v;
  }
  
  @SuppressLint("DefaultLocale")
  public void refreshView() {
    // Skipped while the fragment is not attached, since the data lookup needs the activity's
    // context.
    if (getActivity() != null) {
      Log.i("CardService", "refresh view");
      
      DataObject data = DataManager.getData(getActivity().getApplicationContext());
      // guthaben must hold a plain integer string. "12345" is shown with the default locale's
      // grouping, for example "12.345" under a German locale.
      guthabenTextView.setText("Guthaben: " + String.format("%,d", Integer.parseInt(data.guthaben)) + " Punkte");
      guthabenTextView.setTypeface(guthabenTextView.getTypeface(), Typeface.BOLD);
      
      String cardnumberText = data.cardnumber;
      Date d = data.date;
      // The update time is appended on a second line only when a date is stored.
      if (d != null) {
        cardnumberText += "\nStand: " + DateFormat.format("dd.MM.yy  HH:mm", d);
      }
      cardnumberTextView.setText(cardnumberText);
        
      
      // only regenerate the QR code when the card number changed
      if (!oldCardnumber.equals(data.cardnumber)) {
        oldQRCode = createQRCode(data.cardnumber);
        oldCardnumber = data.cardnumber;
      }
      
      qrCodeImageView.setImageBitmap(oldQRCode);
    }
  }

  /**
   * Encodes the value as a 512 by 512 QR matrix and copies it into an RGB_565 bitmap pixel by
   * pixel, black for set modules and white otherwise. On WriterException it returns null, and the
   * image view is then cleared.
   */
  private Bitmap createQRCode(String aValue) {
    QRCodeWriter writer = new QRCodeWriter();
    
    Bitmap bm = null;
    try {
      BitMatrix bitMatrix = writer.encode(aValue, BarcodeFormat.QR_CODE, 512, 512);

      int w = bitMatrix.getWidth();
      int h = bitMatrix.getHeight();

      bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      for (int x = 0; x < w; x++) {
        for (int y = 0; y < h; y++) {
          bm.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
      }
    } catch (WriterException e) {
      e.printStackTrace();
      bm = null;
    }
    
    return bm;
  }

}
