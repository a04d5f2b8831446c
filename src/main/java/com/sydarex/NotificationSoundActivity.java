/*
 * Builds a single-choice list from the sound name resources that SettingService supplies and
 * checks the entry whose resource id matches the current sound. A tap stores the tapped position
 * and then plays the sound at SettingService's sound path. Only one ringtone plays at a time, and
 * it stops when the screen leaves the foreground.
 */
package com.sydarex;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sydarex.service.SettingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notification sounds; a tap plays the sound and selects it. SettingActivity saves the
 * setting when it comes back to the front.
 */
public class NotificationSoundActivity extends BaseActivity {

	private Ringtone ringtone = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_sound);
		setLeftActionShow(true);
		setActivityTitle(R.string.notification_sound_select_title);

		List<Integer> soundNameResId = SettingService.getInstance().getSoundNameResId();
		List<String> soundNames = new ArrayList<String>();
		int selected = 0;
		for(int i = 0; i < soundNameResId.size(); i++) {
			soundNames.add(getString(soundNameResId.get(i)));
			// When no entry matches the stored sound id, the first entry stays checked.
			if(soundNameResId.get(i) == SettingService.getInstance().getSoundId()) {
				selected = i;
			}
		}

		ListView listView = (ListView)findViewById(R.id.soundListView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, soundNames));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(selected, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored first because playSound takes its path from
				// SettingService.
				SettingService.getInstance().setSound(position);
				playSound();
			}
		});
	}

	private void playSound() {
		// Stops the previous sound so that quick taps do not overlap.
		stopSound();
		// getRingtone returns null when the sound cannot be opened.
		ringtone = RingtoneManager.getRingtone(this, Uri.parse(SettingService.getInstance().getSoundPath()));
		if(ringtone != null) {
			ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
			ringtone.play();
		}
	}

	private void stopSound() {
		if(ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the sound when the screen leaves the foreground, whether by Back or by another
		// app.
		stopSound();
	}
}
