package jp.co.obraria.conannara;

import android.os.Handler;
import android.os.Message;

/**
 * Types the scenario message one character per message. Each typingMessageId message appends the
 * next character and schedules another after 50 ms × unusedCounter. When messageIndex reaches the
 * text length, typing is cleared.
 */
class ScenarioTypingHandler extends Handler {
	final ScenarioActivity activity;

	ScenarioTypingHandler(ScenarioActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message message) {
		char[] words = this.activity.scenarioData.getMessageText().toCharArray();
		int wordCount = words.length;

		// 一文字ずつ表示する
		if (this.activity.messageIndex < wordCount) {
			// Other message ids get default handling only while text remains.
			if (message.what == ScenarioActivity._messageTyping) {
				this.activity.typedText = String.valueOf(words[this.activity.messageIndex]);
				this.activity.typedSuffix += this.activity.typedText;
				this.activity.messageText.setText(this.activity.typedSuffix);

				this.activity.typingHandler.sendEmptyMessageDelayed(
						ScenarioActivity._messageTyping, 50 * this.activity.noimgCounter);

				this.activity.messageIndex += +1;

			} else {
				super.dispatchMessage(message);
			}
		} else {
			this.activity.typing = false;
		}
	}
}
