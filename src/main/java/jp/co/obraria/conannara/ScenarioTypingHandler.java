package jp.co.obraria.conannara;

import android.os.Handler;
import android.os.Message;

/**
 * Types the scenario message one character per message. Each typingMessageId message appends the
 * next character and schedules another after 50 ms × typingDelayFactor. When messageIndex reaches
 * the text length, typing is cleared.
 */
class ScenarioTypingHandler extends Handler {
	final ScenarioActivity activity;

	ScenarioTypingHandler(ScenarioActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message message) {
		char[] chars = this.activity.scenarioData.getMessageText().toCharArray();
		int charCount = chars.length;

		// 一文字ずつ表示する
		if (this.activity.messageIndex < charCount) {
			// Other message ids get default handling only while text remains.
			if (message.what == ScenarioActivity.typingMessageId) {
				this.activity.typedChar = String.valueOf(chars[this.activity.messageIndex]);
				this.activity.typedSoFar += this.activity.typedChar;
				this.activity.messageText.setText(this.activity.typedSoFar);

				this.activity.typingHandler.sendEmptyMessageDelayed(
						ScenarioActivity.typingMessageId, 50 * ScenarioActivity.typingDelayFactor);

				this.activity.messageIndex += 1;

			} else {
				super.dispatchMessage(message);
			}
		} else {
			this.activity.typing = false;
		}
	}
}
