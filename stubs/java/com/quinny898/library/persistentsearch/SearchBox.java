// Stand-in for persistentsearch's SearchBox: a menu button and a search field (dark text) whose hint is the logo text.
package com.quinny898.library.persistentsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBox extends LinearLayout {

    private final EditText searchField;
    private SearchListener searchListener;
    private MenuListener menuListener;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // A text button stands in for the library's menu icon.
        Button menuButton = new Button(context);
        menuButton.setText("Menu");
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onMenuClick();
                }
            }
        });
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        searchField = new EditText(context);
        searchField.setTextColor(Color.BLACK);
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && searchListener != null) {
                    searchListener.onSearchOpened();
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchListener == null) {
                    return;
                }
                searchListener.onSearchTermChanged(s.toString());
                if (s.length() == 0 && before > 0) {
                    searchListener.onSearchCleared();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The search key of the keyboard, or Enter, submits the field.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                if (searchListener != null) {
                    searchListener.onSearch(searchField.getText().toString());
                }
                return true;
            }
        });
        addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Only sets the field's hint, whereas the library shows the logo text in its own view beside
     * the field.
     */
    public void setLogoText(String text) {
        searchField.setHint(text);
    }

    public void setLogoTextColor(int color) {
        searchField.setHintTextColor(color);
    }

    public void setSearchString(String text) {
        searchField.setText(text);
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    public void setMenuListener(MenuListener listener) {
        this.menuListener = listener;
    }

    /**
     * Takes the focus and the keyboard away from the field and tells the listener.
     */
    public void closeSearch() {
        searchField.clearFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
        if (searchListener != null) {
            searchListener.onSearchClosed();
        }
    }

    /**
     * The box calls each of these; the three without arguments have empty defaults, so a listener
     * writes only those it needs.
     */
    public interface SearchListener {
        /**
         * All six methods are abstract in the library's interface, so a listener written for it
         * implements every one.
         */
        default void onSearchOpened() {
        }

        default void onSearchCleared() {
        }

        default void onSearchClosed() {
        }

        void onSearchTermChanged(String term);

        void onSearch(String term);

        /**
         * Never called by this box, which shows no results list; in the library, tapping a result
         * calls it.
         */
        void onResultClick(SearchResult result);
    }

    public interface MenuListener {
        void onMenuClick();
    }
}
