/*
 * Lists the custom dictionary's added and removed words together, and lets a tap flip a word
 * between the two states through CustomDictionary.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialogs.WordListAdapter;
import fenravik.CustomDictionary;

/**
 * The user's added and removed words; removed ones are struck through. A tap restores a removed
 * word, or removes a listed word again.
 */
public class DictionaryManagementActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary_management);

        final CustomDictionary dictionary = CustomDictionary.getInstance(this);
        List<String> words = new ArrayList<>(dictionary.getAddedWords());
        words.addAll(dictionary.getRemovedWords());
        // Natural String order is case-sensitive, so "Zebra" sorts before "apple".
        Collections.sort(words);

        final WordListAdapter adapter = new WordListAdapter(this, words);
        ListView wordList = (ListView) findViewById(R.id.dictionary_word_list);
        wordList.setAdapter(adapter);
        // The word list is built once and is not rebuilt here, so a flipped word keeps its place;
        // notifyDataSetChanged only asks the adapter to redraw its rows.
        wordList.setOnItemClickListener((parent, view, position, id) -> {
            String word = (String) adapter.getItem(position);
            if (dictionary.isRemoved(word)) {
                dictionary.addWord(word, this);
            } else {
                dictionary.removeWord(word, this);
            }
            adapter.notifyDataSetChanged();
        });
    }
}
