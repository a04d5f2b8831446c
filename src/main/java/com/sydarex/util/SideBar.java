/*
 * Draws a vertical letter index along the right edge and reports which letter is under the finger.
 * The list is A to Z and #, led by a star only after setFavoriteEnable(true) sets the offset to 0.
 * That offset both trims what onDraw paints and shifts touch indices, so the reported letter
 * matches the one drawn. A press swaps in the action background and shows the letter in the
 * optional dialog TextView; release or cancel restores both.
 */
package com.sydarex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sydarex.R;

public class SideBar extends View{
     
        // 索引字母
      public static String[] letters = { "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I",
          "J",
          "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
          "Y", "Z", "#" };

      /**
       * Index among the visible rows, not into letters; -1 means no row is pressed.
       */
      private int choose = -1;// 选中
      private Paint paint = new Paint();

      private TextView mTextDialog;

      public void setFavoriteEnable(boolean favoriteEnable){
          if(favoriteEnable){
              slideTextOffSize = 0;
          } else {
              slideTextOffSize = 1;
          }
          invalidate();
      }

      /**
       * 为SideBar设置显示字母的TextView
       */
      public void setTextView(TextView mTextDialog) {
          this.mTextDialog = mTextDialog;
      }

      /**
       * 1 skips the star at letters[0]; 0 shows it.
       */
      private int slideTextOffSize = 1;
      /**
       * Row metrics are taken from "A" and shared by every row. These initialisers run after the
       * View constructor, so getResources is available.
       */
      private Rect fontSize = getFontSize(getResources().getDimension(R.dimen.sidebar_text_size_11), letters[1]);
      private int singleHeight = (int) (fontSize.height() + getResources().getDimension(R.dimen.sidebar_item_spacing_size_5));
      public SideBar(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);

      }

      public SideBar(Context context, AttributeSet attrs) {
       super(context, attrs);
      }

      public SideBar(Context context) {
       super(context);
      }

      @Override
      protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);

           int width = getWidth();
           Rect fsize = null;

           float size = getResources().getDimension(R.dimen.sidebar_text_size_11);
           float offY = getResources().getDimension(R.dimen.margin_v_55);

           for (int i = 0; i < letters.length - slideTextOffSize; i++) {
            paint.setColor(getResources().getColor(R.color.sidebar_text_color));
            paint.setAntiAlias(true);
            paint.setTextSize(size);
            //选中的状态
            if (i == choose) {
             paint.setColor(getResources().getColor(R.color.sidebar_text_checked_color));
            }
            // Right-aligns by the width of "A". The star row is shifted left by half the width
            // difference so its centre lines up with the letters.
            float xPos = width - fontSize.width() - getResources().getDimension(R.dimen.sidebar_right_spacing_size_8);

            if((slideTextOffSize + i) == 0){
                fsize = getFontSize(getResources().getDimension(R.dimen.sidebar_text_size_11), letters[0]);

                xPos = xPos - (fsize.width() - fontSize.width())/2f;
            }

            // yPos is a baseline, so row i occupies the singleHeight band ending at offY +
            // singleHeight * i.
            float yPos = singleHeight * i + offY;

            canvas.drawText(letters[slideTextOffSize + i], xPos, yPos, paint);
            paint.reset();

           }

      }




      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
          // Reverses that baseline placement. With offY 55 and singleHeight 20, a touch at y 60
          // maps to (60 - 35) / 20 = 1, the row whose baseline is 75.
          float offY = getResources().getDimension(R.dimen.margin_v_55) - singleHeight;

           final int action = event.getAction();
           final float y = event.getY() - offY;
           final int oldChoose = choose;
           final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
           final int c = (int) (y / singleHeight);

           int index = 0;
           switch (action) {

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
             setBackgroundResource(R.drawable.sidebar_background);
             choose = -1;
             invalidate();
             if (mTextDialog != null) {
              mTextDialog.setVisibility(View.GONE);
             }
             break;

            default:
             setBackgroundResource(R.drawable.sidebar_action);
             index = c;
             // Clamped to the visible rows, so dragging past either end keeps the first or last
             // letter selected.
             if (index < 0) {
                 index = 0;
             }

             if(index >= (letters.length - slideTextOffSize)){
                 index = letters.length - slideTextOffSize - 1;
             }

             // Listener and dialog fire only when the row changes, not on every MOVE.
             if (oldChoose != index) {
             if (index >=0 && index < letters.length) {
              if (listener != null) {
               listener.onTouchingLetterChanged(letters[slideTextOffSize + index]);
              }
              if (mTextDialog != null) {
               mTextDialog.setText(letters[slideTextOffSize + index]);
               mTextDialog.setVisibility(View.VISIBLE);
              }

              choose = index;
              invalidate();
             }
            }

             break;
           }
           return true;
      }

public void setOnTouchingLetterChangedListener(
          OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
           this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
      }


      private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
      public interface OnTouchingLetterChangedListener {
          public void onTouchingLetterChanged(String s);
      }


    /**
     * Measures only the first character, which is enough for these one-character labels.
     */
    public Rect getFontSize(float fontSize, String text){
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Rect r = new Rect();
        paint.getTextBounds(text, 0, 1, r );

        return r;
    }
}
