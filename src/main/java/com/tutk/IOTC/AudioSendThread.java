/*
 * Captures microphone audio and streams it, encoded, to a camera over an AV channel. run() checks
 * the camera, the channel and the session, then picks a send channel: it reuses the channel's AV
 * index when avServChannel is 1, or else takes a free IOTC channel. When avServChannel is 0 it
 * starts its own AV server. It reports every start outcome to the camera's listeners through
 * retStartChannel, then sets up the encoder and the recorder and loops reading PCM. Each read is
 * either handed to audio listeners or passed through encodeAndSend, applyVolume and sendFrame.
 * stopThread() sets the volatile exit flag, and run() then tears down the recorder, the server and
 * the channel in that order.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import util.BroadcastSender;
import logging.Logger;
import util.Preferences;

public class AudioSendThread extends Thread {

	private final String TAG = "ThreadSendAudio";
    private final String logTag = "Debug_ThreadSendAudio" + AudioSendThread.class.getSimpleName();
	/**
	 * Polled by the loop in run and set from stopThread on another thread, or by run itself when
	 * startRecording throws.
	 */
	private volatile boolean isExit = false;
	private AVChannel mAVChannel = null;
	private int defaultSampleRate = 8000;

	private int avServChannel;
	/**
	 * A value of -1 means nothing is held; the teardown and stopThread act only on values of 0 or
	 * more.
	 */
	private int avIndex = -1, chIndexForSendAudio = -1;
	private FFmpeg mAudioEncoder = null;
	private int audioSampleRate = 8000;
	/**
	 * Taken from the codec config and packed into bits 2 and up of the audio flags byte in
	 * sendFrame.
	 */
	private int audioSampleBits = 3;
	private Camera mCamera = null;
	private byte[] outBuffer = null;
	/**
	 * Chooses resend = 1 in the AVAPI3 config, or avServStart3 with the camera's resend value
	 * instead of avServStart2.
	 */
	private boolean resetChannel = false;
	private ArrayList<?> pairResets = new ArrayList<>();
	/**
	 * A value of 0 or less means each read uses the codec's samples-per-frame as its size.
	 */
	private int captureSize;
	public AudioSendThread(AVChannel ch, Camera cam, boolean resetChannel, int captureSize) {
		mAVChannel = ch;
		mCamera = cam;
		this.resetChannel = resetChannel;
		this.captureSize = captureSize;
		// The encoder lives for one run: it is closed and set to null after the loop, which makes
		// later encodeAndSend calls return at once.
		mAudioEncoder = new FFmpeg();
	}

	@Override
	public void run() {
		Logger.info(TAG, "=====ThreadSendAudio start ===");
		if (mCamera == null) {
			Logger.error(TAG, "===ThreadSendAudio mCamera==null exit===");
			return;
		}
		if (mAVChannel == null) {
			Logger.error(TAG, "=== ThreadSendAudio mAVChannel==null===");
			return;
		}
		// A negative session ID is passed to the listeners as the start result before the thread
		// exits.
		if (mCamera.getSid() < 0) {
			for (IRegisterIOTCListener l : mCamera.getIOTCListeners())
				l.retStartChannel(mCamera, mAVChannel.getChannel(),
						mCamera.getSid());

			for (InterfaceCtrl.SimpleIRegisterIOTCListener s : mCamera.getSimpleIOTCListeners())
				s.retStartChannel(mCamera, mAVChannel.getChannel(),
						mCamera.getSid());

			Logger.info(TAG, "=== ThreadSendAudio exit because SID < 0 ==="
					+ mCamera.getSid());
			return;
		}
		avServChannel = mAVChannel.getAvservchannel();

		int sampleFrequency = mAVChannel.getSampleRate();
		audioSampleRate = mAVChannel.getAudioProcess().audioCodecConfig.sampleRateFor(sampleFrequency);
		audioSampleBits = mAVChannel.getAudioProcess().audioCodecConfig.sanitizeCodec(sampleFrequency);

		Logger.error(TAG, "avservchannel = " + avServChannel);
		// With 1, audio goes out on the channel's existing AV index. With any other value, a free
		// IOTC channel of the session is taken for this thread.
		if (1 == avServChannel) {
			chIndexForSendAudio = mAVChannel.getAVIndex();
			Logger.info(TAG,
					"SID = " + mCamera.getSid() + ", 1 chIndexForSendAudio = "
							+ chIndexForSendAudio);
		} else {
			chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(mCamera.getSid());
			Logger.info(TAG,
					"SID = " + mCamera.getSid() + ", 2 chIndexForSendAudio = "
							+ chIndexForSendAudio);
		}
		// A negative channel index is itself reported as the start result.
		if (chIndexForSendAudio < 0) {
			for (IRegisterIOTCListener l : mCamera.getIOTCListeners())
				l.retStartChannel(mCamera, mAVChannel.getChannel(),
						chIndexForSendAudio);

			for (InterfaceCtrl.SimpleIRegisterIOTCListener s : mCamera.getSimpleIOTCListeners())
				s.retStartChannel(mCamera, mAVChannel.getChannel(),
						chIndexForSendAudio);
			Logger.error(TAG,
					"=== ThreadSendAudio exit becuase no more channel for connection ===");
			return;
		} else {
			// IO control 848 carries the chosen channel index and goes through the channel's queue
			// on its AV index. stopThread sends 849 with the same payload.
			if (mAVChannel.getIOCtrlQueue() != null) {
				mAVChannel.getIOCtrlQueue()
						.enqueue(mAVChannel.getAVIndex(),
								848,
								AVIOCTRLDEFs.SMsgAVIoctrlAVStream
										.parseContent(chIndexForSendAudio));
			}

		}

		Logger.info(TAG, "start avServerStart(" + mCamera.getSid() + ", "
				+ chIndexForSendAudio + ") mAudioSample_rate = "
				+ audioSampleRate + " mAudioSample = " + audioSampleBits);
		// Only value 0 starts a server here. Other values report the channel's existing AV index
		// as the result, without a server of their own.
		if (avServChannel == 0) {
			String userID = new String();
			String userPwd = new String();

			// Camera.isAVAPI3 selects avServStartEx, which takes a config struct with the callback
			// handlers below. Otherwise the older calls are used with a timeout of 10 and empty
			// credentials.
			if (Camera.isAVAPI3) {
				St_AVServStartInConfig avServStartInConfig = new St_AVServStartInConfig();
				St_AVServStartOutConfig avServStartOutConfig = new St_AVServStartOutConfig();
				avServStartInConfig.iotc_session_id = mCamera.getSid();
				avServStartInConfig.iotc_channel_id = chIndexForSendAudio;
				avServStartInConfig.timeout_sec = 30;
				avServStartInConfig.server_type = 0;
				if (resetChannel) {
					avServStartInConfig.resend = 1;
				} else {
					avServStartInConfig.resend = 0;
				}

				// Keyed by the security-mode prefix plus the device UID and the channel number,
				// with a default of 2.
				int securtyMode = (int) Preferences.get(
						Camera.SP_SECURITY_MODE
								+ mCamera.getDevUID()
								+ mAVChannel.getChannel(),
						2);
				avServStartInConfig.security_mode = securtyMode;
				avServStartInConfig.password_auth = new PasswordAuthHandler();
				avServStartInConfig.token_auth = new TokenAuthHandler();
				avServStartInConfig.token_request = new TokenRequestHandler();
				avServStartInConfig.token_delete = new TokenDeleteHandler();
				avServStartInConfig.identity_array_request = new IdentityArrayHandler();
				avServStartInConfig.ability_request = new AbilityRequestHandler();
				avServStartInConfig.change_password_request = new PasswordChangeHandler();
				avServStartInConfig.json_request = new JsonRequestHandler();
				avIndex = AVAPIs.avServStartEx(avServStartInConfig,
						avServStartOutConfig);
				Logger.info(TAG, "start avServerStart--securtyMode:" + securtyMode);
			} else {
				if (resetChannel)
					avIndex = AVAPIs
							.avServStart3(mCamera.getSid(), userID, userPwd, 10, 0,
									chIndexForSendAudio,
									mCamera.getResend());
				else
					avIndex = AVAPIs.avServStart2(mCamera.getSid(), userID,
							userPwd, 10, 0, chIndexForSendAudio);
			}
			Logger.info(
					logTag,
					"[AVAPIs.avServStart]-chIndexForSendAudio = "
							+ chIndexForSendAudio + ", avIndexForSendAudio = "
							+ avIndex + " ,  mAudioSpeakCodec:"
							+ mAVChannel.mAudioSpeakCodec);
			// Listeners get avIndex whether it is a valid index or a negative error.
			for (IRegisterIOTCListener l : mCamera.getIOTCListeners())
				l.retStartChannel(mCamera, mAVChannel.getChannel(),
						avIndex);

			for (InterfaceCtrl.SimpleIRegisterIOTCListener s : mCamera.getSimpleIOTCListeners())
				s.retStartChannel(mCamera, mAVChannel.getChannel(),
						avIndex);

			// On failure the channel this thread took is switched off and both indexes are reset,
			// so stopThread skips its calls.
			if (avIndex < 0) {
				if (chIndexForSendAudio >= 0 && avServChannel == 0) {
					IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSid(),
							chIndexForSendAudio);
				}
				avIndex = -1;
				chIndexForSendAudio = -1;
				return;
			}
		} else {
			for (IRegisterIOTCListener l : mCamera.getIOTCListeners())
				l.retStartChannel(mCamera, mAVChannel.getChannel(),
						mAVChannel.getAVIndex());

			for (InterfaceCtrl.SimpleIRegisterIOTCListener s : mCamera.getSimpleIOTCListeners())
				s.retStartChannel(mCamera, mAVChannel.getChannel(),
						mAVChannel.getAVIndex());

		}

        mAVChannel.getAudioProcess().audioCodecConfig.setCustomSizes(512,512);

		int inBufSize;
		int mOutBufSize;
        Log.i(TAG, "======= isCustomFormat = " + mAVChannel.isCustomFormat);
        boolean isEncInit;
        // Codec config and encoder must get the same parameters. Without a custom format they get
        // 1 and 0, which match the mono 16-bit recorder and the flag bits (1 << 1) | 0 = 2 in
        // sendFrame.
        if(mAVChannel.isCustomFormat) {
            mAVChannel.getAudioProcess().audioCodecConfig.initCodec(mAVChannel.mAudioSpeakCodec, audioSampleRate, mAVChannel.audioFormat, mAVChannel.channelConfig);
            isEncInit = mAudioEncoder.initAudioEncoder(mAVChannel.mAudioSpeakCodec, audioSampleRate, mAVChannel.audioFormat, mAVChannel.channelConfig);
        } else {
            mAVChannel.getAudioProcess().audioCodecConfig.initCodec(mAVChannel.mAudioSpeakCodec, audioSampleRate , 1, 0);
            isEncInit = mAudioEncoder.initAudioEncoder(mAVChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        }
		Logger.info(TAG, "isEncInit = " + isEncInit + "Audio Codec = " + mAVChannel.mAudioSpeakCodec + ", Sample Rate = " + audioSampleRate);
		if (!isEncInit) {
			for (IRegisterIOTCListener l : mCamera.getIOTCListeners())
				l.retStartChannel(mCamera, mAVChannel.getChannel(), -99);

			for (InterfaceCtrl.SimpleIRegisterIOTCListener s : mCamera.getSimpleIOTCListeners())
				s.retStartChannel(mCamera, mAVChannel.getChannel(), -99);

			Logger.error(TAG, "Can not find this encode format ( " + mAVChannel.mAudioSpeakCodec+ "), -99");
			// The AV server and the channel this thread took are released, as when the server fails.
			if (avServChannel == 0) {
				AVAPIs.avServStop(avIndex);
				IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSid(), chIndexForSendAudio);
				avIndex = -1;
				chIndexForSendAudio = -1;
			}
			return;
		}
		// A recorder is built only when the camera holds none. An existing one is reused as it is,
		// and the start broadcast is skipped.
		if (mCamera.getAudioRecord() == null) {

            if(mAVChannel.isCustomFormat) {
                int format = AudioFormat.CHANNEL_IN_MONO;
                int encode = AudioFormat.ENCODING_PCM_16BIT;
                // Any nonzero channelConfig records stereo.
                if (mAVChannel.channelConfig != 0) {
                    format = AudioFormat.CHANNEL_IN_STEREO;
                }

                // audioFormat 1 records 16-bit PCM, anything else 8-bit
                if (mAVChannel.audioFormat != 1) {
                    encode = AudioFormat.ENCODING_PCM_8BIT;
                }
                // The recorder's buffer is the platform minimum for this rate, channel mask and
                // encoding.
                mCamera.setAudioRecord(new AudioRecord(Camera.audioSource, audioSampleRate,
                        format, encode, AudioRecord.getMinBufferSize(audioSampleRate,
                        format,
                        encode)));
            } else {
                mCamera.setAudioRecord(new AudioRecord(Camera.audioSource, audioSampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        AudioRecord.getMinBufferSize(audioSampleRate,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT)));
            }

			// A failure to start recording is printed and ends the thread through the teardown below.
			try {
				mCamera.getAudioRecord().startRecording();
				BroadcastSender
						.send("com.tutk.IOTC.START_SOUND_TO_DEVICE");
			} catch (Exception e) {
				e.printStackTrace();
				isExit = true;
			}
		}

		if (captureSize <= 0) {
            inBufSize = mAVChannel.getAudioProcess().audioCodecConfig.getSamplesPerFrame();
		} else {
            inBufSize = captureSize;
		}
		byte[] inBuf = new byte[inBufSize];
		Logger.info(TAG, "captureSize = " + captureSize + ", inBuffer = " + inBufSize);
		// This first buffer is replaced by the encoder's returned array on each encodeAndSend.
		outBuffer = new byte[mAVChannel.getAudioProcess().audioCodecConfig.getFrameBytes()];
		// isEncInit is always true here, because a failed init returned above. A read of 0 or less
		// is simply retried on the next pass.
		while (!isExit) {
			if (isEncInit) {
				AudioRecord audioRecord = mCamera.getAudioRecord();
				if (audioRecord != null)
					mOutBufSize = audioRecord.read(inBuf, 0, inBufSize);
				else
					mOutBufSize = -1;
				if (mOutBufSize > 0) {
					// hand the raw input to the audio listeners instead of sending it
					if (mAVChannel.sendAudio && (mCamera.getOnAudioListener() != null|| mCamera.getSimpleOnAudioListener() != null)) {
						if ((mCamera.getOnAudioListener() != null)) {
							mCamera.getOnAudioListener().didSendAudioOutput(
									inBuf,
									mOutBufSize, mAVChannel.mAudioSpeakCodec, mAVChannel.getChannel());
						}
						if ((mCamera.getSimpleOnAudioListener() != null)) {
							mCamera.getSimpleOnAudioListener().didSendAudioOutput(inBuf, mOutBufSize, mAVChannel.mAudioSpeakCodec, mAVChannel.getChannel());
						}
					} else {
						// The gain is applied in place on inBuf, so the listener branch above
						// always sees unscaled samples.
						encodeAndSend(inBuf, mOutBufSize);
					}
				}
			}
		} // end while loop
        // Teardown runs for every exit from the loop, including a failed startRecording.
        mAudioEncoder.closeAudioEncoder();

        mAudioEncoder = null;

		AudioRecord audioRecord = mCamera.getAudioRecord();
		if (audioRecord != null) {
			// stop and release sit in separate try blocks, so a failing stop still lets release
			// run.
			try {
				audioRecord.stop();
			}catch (Exception e){
				e.printStackTrace();
			}
			try {
				audioRecord.release();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// Clearing the camera's recorder makes the next thread build a new one.
		mCamera.setAudioRecord(null);
		BroadcastSender
				.send("com.tutk.IOTC.STOP_SOUND_TO_DEVICE");

		if (avIndex >= 0) {
			AVAPIs.avServStop(avIndex);
		}

		// Only a channel taken from IOTC_Session_Get_Free_Channel is switched off; with value 1
		// the index belongs to the AV channel.
		if (chIndexForSendAudio >= 0 && avServChannel == 0) {
			IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSid(), chIndexForSendAudio);
		}
		avIndex = -1;
		chIndexForSendAudio = -1;
		Logger.info(TAG, "===ThreadSendAudio exit===");
	}

	/**
	 * Only sets the flag and signals the device; the resources are released by run after its loop
	 * ends. Both calls need a valid session and a held channel index.
	 */
	public void stopThread() {
		isExit = true;
		if (mCamera.getSid() >= 0 && chIndexForSendAudio >= 0) {
			mCamera.TK_sendIOCtrlToChannel(
					mAVChannel.getChannel(),
					849,
					AVIOCTRLDEFs.SMsgAVIoctrlAVStream
							.parseContent(chIndexForSendAudio));
			if (avServChannel == 0) {
				AVAPIs.avServExit(mCamera.getSid(), chIndexForSendAudio);
			}
		}
	}

    /**
     * Sends one encoded frame, stamped with the codec, a flags byte and the low 32 bits of the
     * current time in milliseconds.
     */
    private void sendFrame(int mAudioSpeakCodec, byte[] bytes, int length) {
        int audioCtrl;

        if(mAVChannel.isCustomFormat) {
            // For example, audioSampleBits 1, audioFormat 1 and channelConfig 0 give 4 | 2 | 0 =
            // 6.
            audioCtrl = (audioSampleBits << 2)
                    | (mAVChannel.audioFormat << 1)
                    | mAVChannel.channelConfig;
        } else {
            // With the default audioSampleBits of 3 this gives 12 | 2 = 14.
            audioCtrl = (audioSampleBits << 2) | 2;
        }

        byte[] bAudioFrameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent(
                (short) mAudioSpeakCodec, (byte) audioCtrl,
                (byte) 0, (byte) 0,
                (int) System.currentTimeMillis());
        // The frame goes to the server index when this thread started a server, otherwise to the
        // channel index.
        int sndResult = avServChannel == 0 ? AVAPIs.avSendAudioData(avIndex, bytes, length, bAudioFrameInfo, 16)
                : AVAPIs.avSendAudioData(chIndexForSendAudio, bytes, length, bAudioFrameInfo, 16);

        // On this result the send buffer of the same index is reset with arguments 1 and 30, and
        // the result is only logged; the frame is not resent.
        if (sndResult == -20006) {
            int resetResult = avServChannel == 0 ? AVAPIs.avServResetBuffer(avIndex, 1, 30) : AVAPIs.avServResetBuffer(chIndexForSendAudio, 1, 30);
            Logger.error(TAG, "avServResetBuffer resetResult = " + resetResult);
        }
    }

    /**
     * Returns without sending when the encoder is gone, or when it gives back null or an empty
     * array. Otherwise the encoder's whole output array is sent as one frame.
     */
    public void encodeAndSend(byte[] PCM, int length) {
        if (PCM == null || mAudioEncoder == null) {
            return;
        }

		applyVolume(PCM, length, mAVChannel.audioFormat, Camera.micGain);

        outBuffer = mAudioEncoder.encodeAudio(PCM, length);
        int outputSize = outBuffer == null ? 0 : outBuffer.length;
        if (0 >= outputSize) {
            return;
        }
        sendFrame(mAVChannel.mAudioSpeakCodec, outBuffer, outputSize);
    }

	private void applyVolume(byte[] pcmData, int length, int audioFormat, float volume) {
		// A gain of exactly 1.0 leaves the buffer untouched.
		if (volume == 1.0f) return;
		// For audioFormat 1 the data is read as 16-bit little-endian samples, length / 2 of them,
		// so an odd last byte is left as it is. Products outside the short range are clipped to it,
		// e.g. 30000 * 2 gives 32767.
		if (audioFormat == 1) {
			short[] samples = new short[length / 2];
			// Reads length / 2 shorts from the start of the buffer and writes them back in the
			// same place.
			ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer().get(samples);
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * volume));
			}
			ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer().put(samples);
		} else if (audioFormat == 0) {
			// For audioFormat 0 each byte is treated as unsigned, scaled around its silence level
			// 128 and clamped to 0..255, e.g. 128 + (228 - 128) * 1.5 = 278 becomes 255. Other
			// formats are left unscaled.
			for (int i = 0; i < length; i++) {
				pcmData[i] = (byte)Math.min(255, Math.max(0, ((pcmData[i] & 0xFF) - 128) * volume + 128));
			}
		}
	}

	/**
	 * Puts the camera's password in password[0] when an account name is given, else an empty
	 * string; it returns 0 either way.
	 */
	private class PasswordAuthHandler implements AVAPIs.avPasswordAuthFn {
		@Override
		public int password_auth(String account, String[] password) {
			Logger.info(TAG, "avPasswordAuthFn_implement     account:" + account);
			if (!TextUtils.isEmpty(account) && password != null) {
				password[0] = AudioSendThread.this.mCamera.getPassword();
				return 0;
			}
			password[0] = "";
			return 0;
		}
	}

	/**
	 * Always answers with the camera's password and returns 0.
	 */
	private class TokenAuthHandler implements AVAPIs.avTokenAuthFn {

		@Override
		public int token_auth(String s, String[] strings) {
			strings[0] = mCamera.getPassword();

			return 0;
		}
	}

	/**
	 * Returns 1 without acting on the request; the token delete and password change handlers below
	 * do the same.
	 */
	private class TokenRequestHandler implements AVAPIs.avTokenRequestFn {

		@Override
		public int token_request(int i, String s, String s1, String[] strings) {
			return 1;
		}
	}

	private class TokenDeleteHandler implements AVAPIs.avTokenDeleteFn {
		@Override
		public int token_delete(int i, String s) {
			return 1;
		}
	}

	/**
	 * Returns 0 and leaves the response array untouched.
	 */
	private class JsonRequestHandler implements AVAPIs.avJsonCtrlRequestFn {
		@Override
		public int json_request(int i, String s, String s1, String[] strings) {
			return 0;
		}
	}

	private class PasswordChangeHandler implements AVAPIs.avChangePasswordRequestFn {
		@Override
		public int change_password_request(int i, String s, String s1, String s2, String s3) {
			Logger.info(TAG, " account = " + s);
			return 1;
		}
	}

	/**
	 * This handler and the ability handler below leave their output arguments as given.
	 */
	private class IdentityArrayHandler implements AVAPIs.avIdentityArrayRequestFn {
		@Override
		public void identity_array_request(int i, ArrayList<St_AvIdentity> arrayList, int[] ints) {

		}
	}

	private class AbilityRequestHandler implements AVAPIs.avAbilityRequestFn {
		@Override
		public void ability_request(int i, String[] strings) {

		}
	}

}
