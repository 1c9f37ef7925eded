/*
 * Runs Android audio effects on one audio session: an Equalizer or a ten-band DynamicsProcessing
 * pre-EQ, plus BassBoost and Virtualizer, with an inner controller for a LoudnessEnhancer.
 * Per-effect flags, strengths and bandLevels are kept in memory. The public setters push these
 * values to live engines when they exist. The enable paths release every engine, rebuild it on
 * sessionId, and then re-apply the stored gains and strengths. Which engine carries the EQ depends
 * on API level P and EqSupport.supportsTenBands(), and some paths branch again at API 34 or on
 * session 0 (the global output mix). Public methods are @Synchronized, and a ReentrantLock exists
 * only when strictThreadCheck is true at construction.
 */
package audio.effect

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import common.AppLog
import common.FeatureSwitch
import eqconfig.EqBandConfig
import equalizer.songinfo.DeviceQuirks
import equalizer.songinfo.EqPrefs
import equalizer.songinfo.EqSupport
import messages.ErrorMessages
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds the Context only to read EqPrefs and to show Toasts; every effect engine is created, owned
 * and released by this instance.
 */
class SoundEffectController(

	//上下文
	context: Context

) {
	/**
	 * One gate instance is shared by all controllers; each API-34 decision in this class goes
	 * through it, while the API-P checks read Build.VERSION directly.
	 */
	companion object {

		val apiGate = ApiLevelGate()

		/**
		 * 各频段中心频率（Hz），Dynamics 路径下用于设置 Pre-EQ 各带截止频率。
		 * 顺序与 [bandLevels] 下标一致，共 10 个频段。
		 */
		private val BAND_FREQUENCIES = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
		/**
		 * Ten bands. The Dynamics config and Eq are built with this many pre-EQ, multiband and
		 * post-EQ bands, and the ten-band loops index bandLevels up to 9, so bandLevels must then
		 * hold at least ten entries.
		 */
		private val BAND_COUNT = BAND_FREQUENCIES.size
	}

	//严格线程检查
	private var strictThreadCheck = false

	//会话ID
	var sessionId = 0
		private set

	//动态处理
	private var dynamicsProcessing: DynamicsProcessing? = null

	//动态处理EQ，Pre-EQ 10 段
	private var dynamicsEq: DynamicsProcessing.Eq? = null

	//均衡器
	private var equalizer: Equalizer? = null

	//低音增强
	private var bassBoost: BassBoost? = null
	/**
	 * Created with priority Int.MAX_VALUE on sessionId, like the other engines; it receives
	 * virtualizerStrength, or 0 while virtualizerEnabled is false.
	 */
	private var virtualizer: Virtualizer? = null

	//混响
	private var presetReverb: PresetReverb? = null

	//低音强度
	var bassStrength = 0
		private set

	//环绕声强度
	var virtualizerStrength = 0
		private set

	//混响等级
	private var reverbLevel: Short = 0

	//是否开启
	var anyEnabled = false
		private set
	var equalizerEnabled = false
		private set
	var bassBoostEnabled = false
		private set
	var virtualizerEnabled = false
		private set

	//是否初始化
	private var initialized = true

	//上下文
	private val context: Context = context

	//可重入锁
	private var lock: ReentrantLock? = if (strictThreadCheck) ReentrantLock() else null

	//各频段增益：支持 10 段时为 10 段，否则为 5 段
	private var bandLevels = IntArray(EqBandConfig.getBandCount())

	/**
	 * Read by setBandLevel: while it is set and initialized is false, a single band update is
	 * replaced by pushing the whole bandLevels array, and the flag is then cleared.
	 */
	private var pendingBandSync = false

	/**
	 * Inner instance that shares this object's lock and strictThreadCheck but tracks its own
	 * sessionId, separate from the one the EQ engines use.
	 */
	val loudness: LoudnessController =
		LoudnessController()


	/**
	 * Switches one effect type on or off. It first notes whether an engine is already live for any
	 * enabled effect. If one is, the change is applied in place by re-sending that effect's gains
	 * or strength; otherwise applyOwnEnable rebuilds the whole chain. Returns false if any step
	 * throws.
	 */
	@Synchronized
	private fun setTypeEnabled(isEnable: Boolean, type: EffectType): Boolean {

		//仅测试强制线程检查
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}

		// lock is null unless strictThreadCheck was true at construction, so with the default
		// these lock and unlock calls do nothing and exclusion rests on @Synchronized; unlock
		// failures are only printed.
		try {

			//设置锁
			lock?.lock()

			//当前是否已有启用中的效果器
			val total =
				(equalizerEnabled && if (
					(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
					&& EqSupport.getInstance().supportsTenBands()
				) {
					(dynamicsProcessing != null)
				} else {
					(equalizer != null)
				}) || (bassBoostEnabled && (bassBoost != null)) || (virtualizerEnabled && (virtualizer != null))

			// total is computed before the flags below change. On P+ ten-band devices EQ liveness
			// is judged by dynamicsProcessing. Example: EQ is on with a live engine and bass boost
			// is then enabled; total is true, so only bassBoost.setStrength runs and nothing is
			// rebuilt.
			AppLog.info("beforeTotalEnable=$total")

			val typeStyle = type.style

			if (typeStyle == EffectType.Equalizer.style) {

				//均衡器
				equalizerEnabled = isEnable
				// anyEnabled is recomputed from the new value and the other two flags, so it drops
				// to false only when this was the last enabled effect.
				anyEnabled = isEnable || bassBoostEnabled || virtualizerEnabled

				return if (isEnable) {

					if (total) {

						AppLog.info("equalizer true")
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
							// 10 频段 Pre-EQ：遍历设置截止频率、增益，再应用到 Pre-EQ
							for (i in 0 until BAND_COUNT) {
								// Cutoffs come from BAND_FREQUENCIES. Gains come from
								// setBandLevel, which stores bandLevels[i] again and sends it, or
								// 0 when equalizerEnabled is false. The whole Eq is pushed to
								// every channel's pre-EQ on each pass.
								dynamicsEq?.getBand(i)?.setCutoffFrequency(BAND_FREQUENCIES[i].toFloat())
								setBandLevel(i, bandLevels[i])
								dynamicsProcessing?.setPreEqAllChannelsTo(dynamicsEq)
							}
						} else {
							// The legacy Equalizer path re-sends only the first five stored
							// levels.
							for (i in 0 until 5) {
								setBandLevel(i, bandLevels[i])
							}
						}
						true

					} else {
						applyOwnEnable(true)
					}
				} else {
					// Turning EQ off while another effect stays on keeps the engines. Because
					// equalizerEnabled is already false, setBandLevel sends 0 for each band, which
					// silences the EQ without a rebuild.
					if (anyEnabled) {
						AppLog.info("equalizer false")
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
							for (i in 0 until BAND_COUNT) {
								dynamicsEq?.getBand(i)?.setCutoffFrequency(BAND_FREQUENCIES[i].toFloat())
								setBandLevel(i, bandLevels[i])
								dynamicsProcessing?.setPreEqAllChannelsTo(dynamicsEq)
							}
						} else {
							for (i in 0 until 5) {
								setBandLevel(i, bandLevels[i])
							}
						}
						true
					} else {
						// 其余效果均已关闭时走整体开关逻辑
						applyOwnEnable(false)
					}
				}

			} else if (typeStyle == EffectType.BassBoost.style) {

				//低音增强
				bassBoostEnabled = isEnable
				anyEnabled = equalizerEnabled || isEnable || virtualizerEnabled

				return if (isEnable) {

					if (total) {

						// bassBoostEnabled was just set to true, so the stored bassStrength is
						// sent.
						AppLog.info("bassboost true")
						//bassBoost设置增强强度
						bassBoost?.setStrength(
							if (bassBoostEnabled) bassStrength.toShort()
							else 0
						)
						true
					} else {
						applyOwnEnable(true)
					}

				} else {
					// Disabling while other effects remain on: the flag is now false, so strength
					// 0 is sent and the engine stays allocated.
					if (anyEnabled) {
						AppLog.info("bassboost false")
						bassBoost?.setStrength(
							if (bassBoostEnabled) bassStrength.toShort()
							else 0
						)
						true
					} else {
						applyOwnEnable(false)
					}
				}


			} else {
				//环绕声
				if (typeStyle == EffectType.Virtualizer.style) {

					// Same pattern as bass boost: the flag is set first, then either an in-place
					// strength update or a full applyOwnEnable.
					virtualizerEnabled = isEnable
					anyEnabled = equalizerEnabled || bassBoostEnabled || isEnable

					return if (isEnable) {

						if (total) {

							AppLog.info("virtualizer true")
							virtualizer?.setStrength(
								if (virtualizerEnabled) virtualizerStrength.toShort()
								else 0
							)
							true
						} else {
							applyOwnEnable(true)
						}

					} else if (anyEnabled) {
						AppLog.info("virtualizer false")
						virtualizer?.setStrength(
							if (virtualizerEnabled) virtualizerStrength.toShort()
							else 0
						)
						true
					} else {
						applyOwnEnable(false)
					}

				}
			}

			// Reached only when the type's style matches none of the three checks above.
			return true

		} catch (e: Exception) {
			// Any engine exception is swallowed and reported as false; the flags assigned above
			// keep their new values.
			e.printStackTrace()
			return false

		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Rebuilds all engines for the combined state totalEnable, which is true if any of the three
	 * flags is on. Below API 34, a non-zero session goes straight to applyTotalEnable; session 0
	 * is first released and, if anything is on, primed with fresh engines. On API 34 ten-band
	 * support also goes straight through, and session-0 priming uses an Equalizer. Returns
	 * applyTotalEnable's result, or true when everything is off on the priming path.
	 */
	private fun applyOwnEnable(isEnable: Boolean): Boolean {

		AppLog.info("setSelfEqEnableBase_isEnable=$isEnable")

		val totalEnable = (equalizerEnabled || bassBoostEnabled || virtualizerEnabled)

		return if (!apiGate.isApi34OrLater()) {

			//API < 34

			if (sessionId != 0) {
				applyTotalEnable(totalEnable)
			} else {

				try {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
						dynamicsProcessing?.setEnabled(totalEnable)
						dynamicsProcessing?.release()
						dynamicsProcessing = null
					} else {
						equalizer?.setEnabled(totalEnable)
						equalizer?.release()
						equalizer = null
					}
					bassBoost?.setEnabled(totalEnable)
					bassBoost?.release()
					bassBoost = null
					virtualizer?.setEnabled(totalEnable)
					virtualizer?.release()
					virtualizer = null
				} catch (e: Exception) {
					e.printStackTrace()
				}

				if (totalEnable) {

					try {
						// These session-0 engines are released again at the start of
						// applyTotalEnable and recreated there.
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}

						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
							// Builder arguments in order: frequency-resolution variant, one
							// channel, then pre-EQ, multiband compressor and post-EQ each in use
							// with BAND_COUNT bands, and the limiter in use.
							val config =
								DynamicsProcessing.Config.Builder(
									DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
									1,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true
								)
							dynamicsProcessing =
								DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
									it.setEnabled(true)
								}
						} else {
							equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
								it.setEnabled(true)
							}
						}
					} catch (e: Exception) {
						e.printStackTrace()
					}
					applyTotalEnable(totalEnable)
				} else {
					true
				}
			}

		} else {

			// On API 34, ten-band devices skip the priming even on session 0; only a non-ten-band
			// session 0 takes the branch below.
			if (sessionId != 0 || EqSupport.getInstance().supportsTenBands()) {
				AppLog.info("直接setSelfEqEnableBaseBase")
				applyTotalEnable(totalEnable)
			} else {
				AppLog.info("不直接setSelfEqEnableBaseBase")

				try {
					equalizer?.setEnabled(totalEnable)
					equalizer?.release()
					equalizer = null
					bassBoost?.setEnabled(totalEnable)
					bassBoost?.release()
					bassBoost = null
					virtualizer?.setEnabled(totalEnable)
					virtualizer?.release()
					virtualizer = null
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// Everything is off: the engines were released just above and nothing is
				// recreated.
				if (!totalEnable) {
					true
				} else {

					try {
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					} catch (e: Exception) {
						e.printStackTrace()
					}
					applyTotalEnable(totalEnable)
				}
			}
		}
	}


	/**
	 * 释放当前全部音效；totalEnable 为 true 时按当前配置重新创建并应用频段与强度。
	 */
	private fun applyTotalEnable(totalEnable: Boolean): Boolean {
		try {
			// ----- 通用：释放当前 Equalizer/Dynamics/BassBoost/Virtualizer -----
			try {
				// Releases whichever EQ engine the P/ten-band check selects, then bass and
				// virtualizer; each receives setEnabled(totalEnable) just before its release.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
					dynamicsProcessing?.setEnabled(totalEnable)
					dynamicsProcessing?.release()
					dynamicsProcessing = null
				} else {
					equalizer?.setEnabled(totalEnable)
					equalizer?.release()
					equalizer = null
				}
				bassBoost?.setEnabled(totalEnable)
				bassBoost?.release()
				bassBoost = null
				virtualizer?.setEnabled(totalEnable)
				virtualizer?.release()
				virtualizer = null
			} catch (e: Exception) {
				e.printStackTrace()
			}

			if (!totalEnable) {
				// 总关时只释放，不创建引擎
				return true
			}

			// API 34 and later: after the optional session-0 probe, any missing virtualizer and
			// bass engines are created before the EQ engine.
			if (apiGate.isApi34OrLater()) {

				if (!EqSupport.getInstance().supportsTenBands() && sessionId == 0) {
					// 会话 0：先创建再立即关闭并释放
					virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
					equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
					bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
					equalizer?.setEnabled(false)
					equalizer?.release()
					equalizer = null
					bassBoost?.setEnabled(false)
					bassBoost?.release()
					bassBoost = null
					virtualizer?.setEnabled(false)
					virtualizer?.release()
					virtualizer = null
				}

				if (virtualizer == null) {
					virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
				}
				if (bassBoost == null) {
					bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
				}

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& EqSupport.getInstance().supportsTenBands()
				) {
					// Dynamics Pre-EQ（10 频段）
					if (dynamicsProcessing == null) {
						val config =
							DynamicsProcessing.Config.Builder(
								DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
								1,
								true,
								BAND_COUNT,
								true,
								BAND_COUNT,
								true,
								BAND_COUNT,
								true
							)
						dynamicsProcessing =
							DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
								it.setEnabled(true)
							}
						// dynamicsEq is rebuilt together with dynamicsProcessing, so cutoffs and
						// gains are set on a new Eq each time the engine is created.
						dynamicsEq = DynamicsProcessing.Eq(true, true, BAND_COUNT).also {
							it.setEnabled(true)
						}
					}
					// A failure inside the band loop is only printed; the virtualizer and bass
					// strengths below are still applied.
					try {
						// 遍历 10 段：设置截止频率、增益，再应用到 Pre-EQ
						for (i in 0 until BAND_COUNT) {

							dynamicsEq?.getBand(i)?.setCutoffFrequency(BAND_FREQUENCIES[i].toFloat())
							setBandLevel(i, bandLevels[i])
							dynamicsProcessing?.setPreEqAllChannelsTo(dynamicsEq)
						}

					} catch (e: Exception) {
						e.printStackTrace()
					}
				} else {

					if (equalizer == null) {
						equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}
					for (i in 0 until 5) {
						setBandLevel(i, bandLevels[i])
					}
				}
				// Strengths follow the flags: a disabled effect gets 0 while its stored strength
				// is kept for later.
				virtualizer?.setStrength(
					if (virtualizerEnabled) virtualizerStrength.toShort()
					else 0
				)
				bassBoost?.setStrength(
					if (bassBoostEnabled) bassStrength.toShort()
					else 0
				)

			} else {
				// Below API 34 the session-0 probe covers both EQ kinds, chosen by the P/ten-band
				// check.
				if (sessionId == 0) {
					// 会话 0：先创建再立即关闭并释放
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
						val config =
							DynamicsProcessing.Config.Builder(
								DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
								1,
								true,
								BAND_COUNT,
								true,
								BAND_COUNT,
								true,
								BAND_COUNT,
								true
							)
						dynamicsProcessing =
							DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
								it.setEnabled(true)
							}
					} else {
						equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}
					bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
					virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
						dynamicsProcessing?.setEnabled(false)
						dynamicsProcessing?.release()
						dynamicsProcessing = null
					} else {
						equalizer?.setEnabled(false)
						equalizer?.release()
						equalizer = null
					}
					bassBoost?.setEnabled(false)
					bassBoost?.release()
					bassBoost = null
					virtualizer?.setEnabled(false)
					virtualizer?.release()
					virtualizer = null
				}

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& EqSupport.getInstance().supportsTenBands()
				) {
					if (dynamicsProcessing == null) {
						val config =
							DynamicsProcessing.Config.Builder(
								DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
								1,
								true,
								BAND_COUNT,
								true,
								BAND_COUNT,
								true,
								BAND_COUNT,
								true
							)
						dynamicsProcessing =
							DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
								it.setEnabled(true)
							}
						dynamicsEq = DynamicsProcessing.Eq(true, true, BAND_COUNT).also {
							it.setEnabled(true)
						}
					}
					try {
						// 遍历 10 段：设置截止频率、增益，再应用到 Pre-EQ
						for (i in 0 until BAND_COUNT) {

							dynamicsEq?.getBand(i)?.setCutoffFrequency(BAND_FREQUENCIES[i].toFloat())
							setBandLevel(i, bandLevels[i])
							dynamicsProcessing?.setPreEqAllChannelsTo(dynamicsEq)
						}

					} catch (e: Exception) {
						e.printStackTrace()
					}
				} else {

					if (equalizer == null) {
						equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}
					for (i in 0 until 5) {
						setBandLevel(i, bandLevels[i])
					}
				}
				// Below API 34, bass and virtualizer are created after the EQ engine, and each
				// strength is set right after its engine.
				if (bassBoost == null) {
					bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)

					}
				}
				bassBoost?.setStrength(
					if (bassBoostEnabled) bassStrength.toShort()
					else 0
				)
				if (virtualizer == null) {
					virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
						it.setEnabled(true)
					}
				}
				virtualizer?.setStrength(
					if (virtualizerEnabled) virtualizerStrength.toShort()
					else 0
				)
			}

			return true
		} catch (e: Exception) {
			e.printStackTrace()
			// Exceptions outside the inner try blocks, such as a failing engine constructor, end
			// here and return false; engines created before the failure stay assigned.
			return false
		}
	}

	/**
	 * Sets all four flags to isEnable and releases every engine. When enabling, it rebuilds them
	 * on sessionId with stored gains and strengths, mirroring applyTotalEnable. mayRetry comes
	 * from setEqEffectEnable's empty vararg. If the rebuild fails with the library-not-loaded
	 * message on a non-zero session, the session switches to 0 and setEqEffectEnable runs once
	 * more. Other failures show an error Toast, disable all effects and return false.
	 */
	private fun applyEnableWithRetry(isEnable: Boolean, mayRetry: Boolean): Boolean {

		anyEnabled = isEnable
		equalizerEnabled = isEnable
		bassBoostEnabled = isEnable
		virtualizerEnabled = isEnable

		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
				dynamicsProcessing?.setEnabled(isEnable)
				dynamicsProcessing?.release()
				dynamicsProcessing = null
			} else {
				equalizer?.setEnabled(isEnable)
				equalizer?.release()
				equalizer = null
			}

			bassBoost?.setEnabled(isEnable)
			bassBoost?.release()
			bassBoost = null

			virtualizer?.setEnabled(isEnable)
			virtualizer?.release()
			virtualizer = null
		} catch (e: IllegalStateException) {
			e.printStackTrace()
		}

		if (isEnable) {

			try {
				if (apiGate.isApi34OrLater()) {

					if (!EqSupport.getInstance().supportsTenBands() && sessionId == 0) {
						// 会话 0：先创建再立即关闭并释放
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						equalizer?.setEnabled(false)
						equalizer?.release()
						equalizer = null
						bassBoost?.setEnabled(false)
						bassBoost?.release()
						bassBoost = null
						virtualizer?.setEnabled(false)
						virtualizer?.release()
						virtualizer = null
					}

					if (virtualizer == null) {
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}
					virtualizer?.setStrength(
						if (virtualizerEnabled) virtualizerStrength.toShort()
						else 0
					)

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
						&& EqSupport.getInstance().supportsTenBands()
					) {
						// Dynamics Pre-EQ（10 频段）
						if (dynamicsProcessing == null) {
							val config =
								DynamicsProcessing.Config.Builder(
									DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
									1,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true
								)
							dynamicsProcessing =
								DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
									it.setEnabled(true)
								}
							dynamicsEq = DynamicsProcessing.Eq(true, true, BAND_COUNT).also {
								it.setEnabled(true)
							}
						}
						try {
							// 遍历 10 段：设置截止频率、增益，再应用到 Pre-EQ
							for (i in 0 until BAND_COUNT) {

								dynamicsEq?.getBand(i)?.setCutoffFrequency(BAND_FREQUENCIES[i].toFloat())
								setBandLevel(i, bandLevels[i])
								dynamicsProcessing?.setPreEqAllChannelsTo(dynamicsEq)
							}

						} catch (e: Exception) {
							e.printStackTrace()
						}
					} else {

						if (equalizer == null) {
							equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
								it.setEnabled(true)
							}
						}
						for (i in 0 until 5) {
							setBandLevel(i, bandLevels[i])
						}
					}
					if (bassBoost == null) {
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}
					bassBoost?.setStrength(
						if (bassBoostEnabled) bassStrength.toShort()
						else 0
					)

				} else {
					if (sessionId == 0) {
						// 会话 0：先创建再立即关闭并释放
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
							val config =
								DynamicsProcessing.Config.Builder(
									DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
									1,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true
								)
							dynamicsProcessing =
								DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
									it.setEnabled(true)

								}
						} else {
							equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
								it.setEnabled(true)

							}
						}
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)

						}
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
							dynamicsProcessing?.setEnabled(false)
							dynamicsProcessing?.release()
							dynamicsProcessing = null
						} else {
							equalizer?.setEnabled(false)
							equalizer?.release()
							equalizer = null
						}
						bassBoost?.setEnabled(false)
						bassBoost?.release()
						bassBoost = null
						virtualizer?.setEnabled(false)
						virtualizer?.release()
						virtualizer = null
					}

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
						&& EqSupport.getInstance().supportsTenBands()
					) {
						if (dynamicsProcessing == null) {
							val config =
								DynamicsProcessing.Config.Builder(
									DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
									1,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true,
									BAND_COUNT,
									true
								)
							dynamicsProcessing =
								DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
									it.setEnabled(true)
								}
							dynamicsEq = DynamicsProcessing.Eq(true, true, BAND_COUNT).also {
								it.setEnabled(true)
							}
						}
						try {
							// 遍历 10 段：设置截止频率、增益，再应用到 Pre-EQ
							for (i in 0 until BAND_COUNT) {

								dynamicsEq?.getBand(i)?.setCutoffFrequency(BAND_FREQUENCIES[i].toFloat())
								setBandLevel(i, bandLevels[i])
								dynamicsProcessing?.setPreEqAllChannelsTo(dynamicsEq)
							}

						} catch (e: Exception) {
							e.printStackTrace()
						}
					} else {

						if (equalizer == null) {
							equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
								it.setEnabled(true)
							}
						}
						for (i in 0 until 5) {
							setBandLevel(i, bandLevels[i])
						}
					}
					if (bassBoost == null) {
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}

					bassBoost?.setStrength(
						if (bassBoostEnabled) bassStrength.toShort()
						else 0
					)
					if (virtualizer == null) {
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					}
					virtualizer?.setStrength(
						if (virtualizerEnabled) virtualizerStrength.toShort()
						else 0
					)
				}


			} catch (e: Exception) {
				// Catches failures from any engine constructor or setter in the rebuild above. The
				// message is compared exactly, so a failure with different wording goes to the
				// error branch.
				e.printStackTrace()
				AppLog.error(e)

				// 重试逻辑
				if (e is UnsupportedOperationException && mayRetry && sessionId != 0 && TextUtils.equals(
						e.message,
						"Effect library not loaded"
					)
				) {
					// From here on the EQ engines run on session 0; the loudness controller keeps
					// its own sessionId.
					sessionId = 0
					AppLog.info("Effect library not loaded")

					// A Toast must be shown on the main thread, so calls from other threads post
					// it to a main-looper Handler; any failure while showing it is only logged.
					if (FeatureSwitch.getInstance().isToastEnabled()) {

						try {

							if (Thread.currentThread() == Looper.getMainLooper().thread) {

								Toast.makeText(
									context,
									"引擎加载失败，正在切换SessionId 0",
									Toast.LENGTH_LONG
								)
									.show()
							} else {

								//切换主线程
								Handler(Looper.getMainLooper()).post {
									Toast.makeText(
										context,
										"引擎加载失败，正在切换SessionId 0",
										Toast.LENGTH_LONG
									)
										.show()
								}
							}

						} catch (e: Exception) {

							AppLog.error(e)
						}
					}

					// Passing "try again" makes args non-empty, so mayRetry is false on the
					// second pass. A second failure goes to the error branch, so this retries at
					// most once.
					return setEqEffectEnable(isEnable, "try again")

				} else {

					// 错误处理
					try {

						if (Thread.currentThread() == Looper.getMainLooper().thread) {
							AppLog.debug("UI线程")
							Toast.makeText(context, ErrorMessages.EFFECT_INIT_FAILED, Toast.LENGTH_LONG).show()

						} else {
							AppLog.debug("非UI线程")
							//切换主线程
							Handler(Looper.getMainLooper()).post {
								Toast.makeText(context, ErrorMessages.EFFECT_INIT_FAILED, Toast.LENGTH_LONG).show()
							}

						}

					} catch (e: Exception) {

						AppLog.error(e)
					}

					// Releases every engine and clears anyEnabled; the per-effect flags keep the
					// value set at the top of this method.
					disableAllEffects()
					return false
				}
			}
		}
		return true
	}


	/**
	 * Public entry for switching bass boost; delegates to setTypeEnabled, which takes the same
	 * monitor and lock again, and this is allowed because both are reentrant.
	 */
	@Synchronized
	fun setBassBoostEnabled(isBassBoostEnable: Boolean): Boolean {

		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}

		try {
			lock?.lock()

			return setTypeEnabled(isBassBoostEnable, EffectType.BassBoost)

		} catch (e1: InterruptedException) {
			e1.printStackTrace()
			AppLog.error(e1)
			return false

		} finally {
			try {

				lock?.unlock()

			} catch (e: IllegalMonitorStateException) {

				e.printStackTrace()
			}
		}
	}


	/**
	 * Same wrapper for the equalizer; it returns setTypeEnabled's result.
	 */
	@Synchronized
	fun setEqualizerEnabled(isEqualizerEnable: Boolean): Boolean {

		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}

		try {

			lock?.lock()

			return setTypeEnabled(isEqualizerEnable, EffectType.Equalizer)

		} catch (e1: InterruptedException) {
			e1.printStackTrace()
			AppLog.error(e1)
			return false

		} finally {
			try {
				lock?.unlock()

			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}


	/**
	 * Same wrapper for the virtualizer.
	 */
	@Synchronized
	fun setVirtualizerEnabled(isVirtualizerEnable: Boolean): Boolean {

		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}

		try {

			lock?.lock()

			return setTypeEnabled(isVirtualizerEnable, EffectType.Virtualizer)

		} catch (e1: InterruptedException) {
			e1.printStackTrace()
			AppLog.error(e1)
			return false

		} finally {
			try {

				lock?.unlock()

			} catch (e: IllegalMonitorStateException) {

				e.printStackTrace()
			}
		}
	}


	/**
	 * Stores the new strength even when no virtualizer exists, so the next rebuild uses it.
	 * Virtualizer accepts 0 to 1000, and the engine gets 0 while virtualizerEnabled is false.
	 * Returns false only if setStrength throws.
	 */
	@Synchronized
	fun setVirtualizerStrength(strength: Int): Boolean {

		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}

		try {

			lock?.lock()

			virtualizerStrength = strength

			virtualizer?.setStrength(
				if (virtualizerEnabled) virtualizerStrength.toShort()
				else 0
			)

		} catch (e: Exception) {
			e.printStackTrace()
			return false

		} finally {
			try {
				lock?.unlock()

			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
		return true
	}

	/**
	 * Does nothing on API 34 or later. Below that, ten-band devices release the legacy equalizer,
	 * and other devices on API P+ release dynamicsProcessing; bass, virtualizer and the flags are
	 * left untouched.
	 */
	@Synchronized
	fun releaseEngine() {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		if (apiGate.isApi34OrLater()) {
			return
		}
		try {
			lock?.lock()
			if (EqSupport.getInstance().supportsTenBands()) {
				equalizer?.setEnabled(false)
				equalizer?.release()
				equalizer = null
			} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				dynamicsProcessing?.setEnabled(false)
				dynamicsProcessing?.release()
				dynamicsProcessing = null
			}
		} catch (e: Exception) {
			AppLog.error(e)
		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Moves the EQ engines to a new audio session; a repeated id returns at once. Otherwise the
	 * current engines are released without being disabled, and the stored flags are replayed. All
	 * on goes through setEqEffectEnable(true) and all off through setEqEffectEnable(false). A mix,
	 * such as EQ on, bass off and virtualizer on, goes through the three per-type setters in turn.
	 */
	@Synchronized
	fun setSessionId(newSessionId: Int) {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		try {
			lock?.lock()
			AppLog.info("newSessionID = " + newSessionId + "_oldSessionId = " + sessionId)
			if (newSessionId == sessionId) {
				return
			}
			sessionId = newSessionId
			// sessionId is already updated here, so every engine rebuilt below attaches to the new
			// session.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
				dynamicsProcessing?.release()
				dynamicsProcessing = null
			} else {
				equalizer?.release()
				equalizer = null
			}
			bassBoost?.release()
			bassBoost = null
			virtualizer?.release()
			virtualizer = null
			AppLog.flush()
			if (equalizerEnabled && bassBoostEnabled && virtualizerEnabled) {
				setEqEffectEnable(true)
			} else if (!equalizerEnabled && !bassBoostEnabled && !virtualizerEnabled) {
				setEqEffectEnable(false)
			} else {
				setEqualizerEnabled(equalizerEnabled)
				setBassBoostEnabled(bassBoostEnabled)
				setVirtualizerEnabled(virtualizerEnabled)
			}
		} catch (e: InterruptedException) {
			e.printStackTrace()
			AppLog.error(e)
		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Only records the three flags and anyEnabled; no engine is touched, so a later enable or
	 * setSessionId call is needed to apply them.
	 */
	fun setEnabledFlags(equalizerOn: Boolean, bassBoostOn: Boolean, virtualizerOn: Boolean) {
		equalizerEnabled = equalizerOn
		bassBoostEnabled = bassBoostOn
		virtualizerEnabled = virtualizerOn
		anyEnabled = equalizerOn || bassBoostOn || virtualizerOn
	}

	/**
	 * Copies saved gains into bandLevels from index 0. A longer saved array makes copyInto throw,
	 * and a shorter one leaves the remaining bands unchanged. Nothing is sent to the engines.
	 */
	fun loadBandLevels() {
		val levels = EqPrefs.getBandGains(context)
		levels.copyInto(bandLevels, 0, 0, levels.size)
	}

	/**
	 * Same copy rules as loadBandLevels, for gains supplied by the caller; the engines change only
	 * on a later setBandLevel or rebuild.
	 */
	fun setBandLevels(currentEqualizerValues: IntArray) {
		currentEqualizerValues.copyInto(bandLevels, 0, 0, currentEqualizerValues.size)
	}

	/**
	 * No-op on API 34 and later. Below that, ten-band devices get a session-0 Equalizer, and other
	 * devices on API P+ get a session-0 DynamicsProcessing with a null config. Existing engines
	 * are kept, and session 0 is used whatever sessionId holds.
	 */
	@Synchronized
	fun ensureEffectsCreated() {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		if (apiGate.isApi34OrLater()) {
			return
		}
		try {
			lock?.lock()
			if (EqSupport.getInstance().supportsTenBands()) {
				if (equalizer == null) {
					equalizer = Equalizer(Int.MAX_VALUE, 0).also { it.setEnabled(true) }
				}
				return
			}
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& dynamicsProcessing == null
			) {
				dynamicsProcessing =
					DynamicsProcessing(Int.MAX_VALUE, 0, null).also { it.setEnabled(true) }
			}
		} catch (e: Exception) {
			e.printStackTrace()
			AppLog.error(e)
		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}


	/**
	 * Disables and releases every engine, including presetReverb, without touching the flags. It
	 * releases dynamicsProcessing on any API P+ device regardless of ten-band support, and the
	 * equalizer as well.
	 */
	@Synchronized
	fun releaseAllEffects() {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		try {
			lock?.lock()
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				dynamicsProcessing?.setEnabled(false)
				dynamicsProcessing?.release()
				dynamicsProcessing = null
			}
			equalizer?.setEnabled(false)
			equalizer?.release()
			equalizer = null
			bassBoost?.setEnabled(false)
			bassBoost?.release()
			bassBoost = null
			virtualizer?.setEnabled(false)
			virtualizer?.release()
			virtualizer = null
			presetReverb?.setEnabled(false)
			presetReverb?.release()
			presetReverb = null
		} catch (e: Exception) {
			AppLog.info(e.message)
			e.printStackTrace()
		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Same teardown, but it clears anyEnabled first and picks the EQ engine by the P/ten-band
	 * check; the per-effect flags and stored levels remain, so a later rebuild can restore them.
	 */
	@Synchronized
	fun disableAllEffects() {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		try {
			lock?.lock()
			anyEnabled = false
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
				dynamicsProcessing?.setEnabled(false)
				dynamicsProcessing?.release()
				dynamicsProcessing = null
			} else {
				equalizer?.setEnabled(false)
				equalizer?.release()
				equalizer = null
			}
			bassBoost?.setEnabled(false)
			bassBoost?.release()
			bassBoost = null
			virtualizer?.setEnabled(false)
			virtualizer?.release()
			virtualizer = null
			presetReverb?.setEnabled(false)
			presetReverb?.release()
			presetReverb = null
		} catch (e: Exception) {
			AppLog.info(e.message)
			e.printStackTrace()
		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}


	/**
	 * Replaces bandLevels with zeros sized by EqBandConfig; the engines keep their current gains
	 * until the next setBandLevel or rebuild.
	 */
	fun resetBandLevels() {
		bandLevels = IntArray(EqBandConfig.getBandCount())
	}

	/**
	 * 设置频段 band 的增益；legacy Equalizer 路径下乘 100 后下发。
	 * [band] 为 [0, bandLevels.size)；Dynamics Pre-EQ 路径下为 0~9 共 10 段，legacy 为 0~4 共 5 段。
	 */
	@Synchronized
	fun setBandLevel(band: Int, level: Int): Boolean {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		try {
			lock?.lock()
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
				// In this state the band and level arguments are ignored and the full stored array
				// is pushed instead.
				if (pendingBandSync && !initialized) {
					pendingBandSync = false
					if (dynamicsProcessing != null && dynamicsEq != null) {
						applyDynamicsBands()
					}
				} else {
					// The level is stored even when no engine exists, so rebuilds pick it up. A
					// band outside bandLevels throws here, and with no catch the exception leaves
					// the method.
					bandLevels[band] = level
					if (dynamicsProcessing != null && dynamicsEq != null) {
						try {
							// The gain goes to the Dynamics Eq in dB and is 0 while
							// equalizerEnabled is false; only this one band is then pushed to
							// every channel's pre-EQ.
							dynamicsEq?.getBand(band)?.isEnabled = true
							dynamicsEq?.getBand(band)?.setGain(
								if (equalizerEnabled) bandLevels[band].toFloat() else 0f
							)
							dynamicsEq?.let { eq ->
								dynamicsProcessing?.setPreEqBandAllChannelsTo(band, eq.getBand(band))
							}
						} catch (e: Exception) {
							e.printStackTrace()
						}
					}
				}
			} else {
				if (pendingBandSync && !initialized) {
					pendingBandSync = false
					applyEqualizerBands()
				} else {
					bandLevels[band] = level
					try {
						// Equalizer takes millibels, so a stored 6 is sent as 600; it sends 0
						// while the equalizer is disabled.
						equalizer?.setBandLevel(
							band.toShort(),
							if (equalizerEnabled) (bandLevels[band] * 100).toShort() else 0
						)
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
			}
			return true
		} finally {
			try {
				lock?.unlock()
			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}

	/** 将 bandLevels 按频段数全部应用到 Dynamics 的 Pre-EQ。 */
	private fun applyDynamicsBands() {
		try {
			for (i in 0 until EqBandConfig.getBandCount()) {
				dynamicsEq?.getBand(i)?.isEnabled = true
				// Unlike setBandLevel, this sends the stored gains without the equalizerEnabled
				// check, over EqBandConfig.getBandCount() bands.
				dynamicsEq?.getBand(i)?.setGain(bandLevels[i].toFloat())
				dynamicsEq?.let { eq ->
					dynamicsProcessing?.setPreEqBandAllChannelsTo(i, eq.getBand(i))
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/** 将 bandLevels 按频段数全部应用到 legacy Equalizer。 */
	private fun applyEqualizerBands() {
		try {
			for (i in 0 until EqBandConfig.getBandCount()) {
				// Legacy levels are scaled to millibels (3 becomes 300), again without the enable
				// check.
				equalizer?.setBandLevel(i.toShort(), (bandLevels[i] * 100).toShort())
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}


	/**
	 * Stores the strength and, if a BassBoost exists, applies it (BassBoost accepts 0 to 1000), or
	 * 0 while bassBoostEnabled is false; returns false only if setStrength throws.
	 */
	@Synchronized
	fun setBassStrength(strength: Int): Boolean {
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		try {

			lock?.lock()

			bassStrength = strength

			bassBoost?.setStrength(
				if (bassBoostEnabled) bassStrength.toShort()
				else 0
			)

		} catch (e: Exception) {
			e.printStackTrace()
			return false

		} finally {
			try {
				lock?.unlock()

			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
		return true
	}


	//=== setEqEffectEnable：统一设置所有效果的开关 ===

	@Synchronized
	fun setEqEffectEnable(isEnable: Boolean, vararg args: Any): Boolean {
		// Switches every effect on or off together. Any extra vararg marks a retry:
		// applyEnableWithRetry gets mayRetry only when args is empty, so the single retry call
		// passes a string. The session-0 and non-ten-band API 34 paths release and pre-create
		// engines before the common rebuild. Disabling on those paths returns true right after the
		// release.
		if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
			throw RuntimeException("Do not call from the main thread")
		}
		try {

			lock?.lock()

			AppLog.info("setEqEffectEnable_isEnable=" + isEnable + "_sessionId=" + sessionId)

			// 将 EQ 核心状态，置为一致
			anyEnabled = isEnable
			// All three per-effect flags take isEnable and replace any mixed state; setSessionId
			// replays a mixed state through the per-type setters instead.
			equalizerEnabled = isEnable
			bassBoostEnabled = isEnable
			virtualizerEnabled = isEnable

			// ================= API < 34 =================
			if (!apiGate.isApi34OrLater()) {

				if (sessionId != 0) {
					// Non-zero session below API 34: the rebuild in applyEnableWithRetry does all
					// the release and creation.
					return applyEnableWithRetry(isEnable, args.isEmpty())

				} else {
					// 直接释放所有效果器
					try {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
							dynamicsProcessing?.setEnabled(isEnable)
							dynamicsProcessing?.release()
							dynamicsProcessing = null
						} else {
							equalizer?.setEnabled(isEnable)
							equalizer?.release()
							equalizer = null
						}

						bassBoost?.setEnabled(isEnable)
						bassBoost?.release()
						bassBoost = null

						virtualizer?.setEnabled(isEnable)
						virtualizer?.release()
						virtualizer = null

					} catch (e1: IllegalStateException) {
						e1.printStackTrace()
					}
					if (isEnable) {
						try {
							bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
								it.setEnabled(true)
							}
							virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
								it.setEnabled(true)
							}
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && EqSupport.getInstance().supportsTenBands()) {
								val config =
									DynamicsProcessing.Config.Builder(
										DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
										1,
										true,
										BAND_COUNT,
										true,
										BAND_COUNT,
										true,
										BAND_COUNT,
										true
									)
								dynamicsProcessing =
									DynamicsProcessing(Int.MAX_VALUE, sessionId, config.build()).also {
										it.setEnabled(true)
									}
							} else {
								equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
									it.setEnabled(true)
								}
							}
						} catch (e1: Exception) {
							e1.printStackTrace()
						}
						// These engines are released again at the start of applyEnableWithRetry
						// and rebuilt there.
						return applyEnableWithRetry(isEnable, args.isEmpty())
					} else {
						return true
					}
				}
			} else {
				//API 34+
				if (sessionId != 0 || EqSupport.getInstance().supportsTenBands()) {
					// API 34: ten-band devices or a non-zero session go straight to the common
					// rebuild.
					AppLog.info("直接setEqEffectEnableBase")
					return applyEnableWithRetry(isEnable, args.isEmpty())
				} else {
					AppLog.info("不直接setEqEffectEnableBase")
					try {
						equalizer?.setEnabled(isEnable)
						equalizer?.release()
						equalizer = null
						bassBoost?.setEnabled(isEnable)
						bassBoost?.release()
						bassBoost = null
						virtualizer?.setEnabled(isEnable)
						virtualizer?.release()
						virtualizer = null
					} catch (e1: Exception) {
						e1.printStackTrace()
					}
					if (!isEnable) {
						return true
					}
					try {
						bassBoost = BassBoost(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						virtualizer = Virtualizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
						equalizer = Equalizer(Int.MAX_VALUE, sessionId).also {
							it.setEnabled(true)
						}
					} catch (e1: Exception) {
						e1.printStackTrace()
					}
					return applyEnableWithRetry(isEnable, args.isEmpty())
				}
			}

		} catch (e1: InterruptedException) {
			e1.printStackTrace()
			AppLog.error(e1)
			return false

		} finally {
			try {
				lock?.unlock()

			} catch (e: IllegalMonitorStateException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * setTypeEnabled compares these style ints rather than the enum constants, so each style value
	 * must stay distinct.
	 */
	enum class EffectType(val style: Int) {

		Equalizer(0),

		BassBoost(1),

		Virtualizer(2)
	}


	//调用一次，设置一次
	fun loadBassStrength() {
		// Reads the saved strength only; it reaches the engine on the next setStrength call or
		// rebuild.
		bassStrength = EqPrefs.getBassStrength(context)
	}


	fun loadReverbLevel() {
		reverbLevel = EqPrefs.getReverbLevel(context)
	}


	fun loadVirtualizerStrength() {
		// Reads the saved strength only; the virtualizer receives it on the next
		// setVirtualizerStrength or rebuild.
		virtualizerStrength = EqPrefs.getVirtualizerStrength(context)
	}


	// Loudness Enhancer 音量放大器
	inner class LoudnessController {

		//会话ID
		var sessionId = 0
			private set
		/**
		 * Gain in millibels, passed to LoudnessEnhancer.setTargetGain while loudness is enabled.
		 */
		private var targetGain = 0
		private var loudnessEnhancer: LoudnessEnhancer? = null

		//是否启用
		var enabled: Boolean = false
			private set


		/**
		 * True whenever no enhancer is held, including after release() or a failed creation.
		 */
		val isReleased: Boolean
			get() = (loudnessEnhancer == null)


		/**
		 * Records isEnable and releases any enhancer. It then creates one, enables, disables and
		 * releases it, and creates a second enabled one that receives targetGain, or 0 when
		 * disabling. The enhancer therefore stays allocated and enabled even when loudness is off,
		 * with gain 0. On failure, enabled is reset to false and false is returned.
		 */
		@Synchronized
		private fun applyEnable(isEnable: Boolean): Boolean {

			//仅测试强制线程检查
			if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
				throw RuntimeException("Do not call from the main thread")
			}

			try {
				lock?.lock()
				AppLog.loudness("setEnableBase_targetGain=$targetGain")
				enabled = isEnable
				AppLog.loudness("isLoudnessEnable=$enabled")

			} catch (e: InterruptedException) {
				e.printStackTrace()
				AppLog.error(e)
				return false

			}

			// @Synchronized here locks the LoudnessController instance, not the outer controller;
			// only the shared lock field spans both.
			try {
				if (loudnessEnhancer != null) {
					loudnessEnhancer?.setEnabled(isEnable)
					loudnessEnhancer?.release()
					loudnessEnhancer = null
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

			try {

				loudnessEnhancer = LoudnessEnhancer(sessionId).also {
					it.setEnabled(true)
				}

				loudnessEnhancer?.setEnabled(false)
				loudnessEnhancer?.release()
				loudnessEnhancer = LoudnessEnhancer(sessionId).also {
					it.setEnabled(true)
				}

				//targetGain
				loudnessEnhancer?.setTargetGain(
					if (isEnable) targetGain
					else 0
				)

				return true

			} catch (e: Exception) {
				e.printStackTrace()
				AppLog.error(e)

				try {
					loudnessEnhancer?.setEnabled(false)
				} catch (e2: Exception) {
					e2.printStackTrace()
				}
				enabled = false
				AppLog.loudness("isLoudnessEnable=$enabled")
				return false

			} finally {
				try {

					lock?.unlock()

				} catch (e: IllegalMonitorStateException) {
					e.printStackTrace()
				}
			}
		}


		/**
		 * Creates an enhancer for sessionId when none exists or the session differs; the check
		 * runs before this.sessionId is updated. It then records gain and session and hands off to
		 * setLoudnessEnabled, which replaces that enhancer with a freshly enabled one.
		 */
		@Synchronized
		fun initLoudness(isEnable: Boolean, gain: Int, sessionId: Int) {

			//仅测试强制线程检查
			if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
				throw RuntimeException("Do not call from the main thread")
			}

			try {

				lock?.lock()
				AppLog.loudness("init_isEnable=" + isEnable + "_gain=" + gain + "_sessionId=" + sessionId)

				try {
					if (loudnessEnhancer == null) {
						loudnessEnhancer = LoudnessEnhancer(sessionId)
					} else if (this.sessionId != sessionId) {
						loudnessEnhancer?.release()
						loudnessEnhancer = LoudnessEnhancer(sessionId)
					}
				} catch (e: Exception) {
					e.printStackTrace()
					AppLog.info(e.message)
				}

				targetGain = gain
				this.sessionId = sessionId
				setLoudnessEnabled(isEnable)

			} catch (e1: InterruptedException) {
				e1.printStackTrace()
				AppLog.error(e1)

			} finally {
				try {
					lock?.unlock()

				} catch (e: IllegalMonitorStateException) {
					e.printStackTrace()
				}
			}
		}


		/**
		 * Marks loudness off and frees the enhancer, so isReleased becomes true; targetGain and
		 * sessionId are kept for the next init.
		 */
		@Synchronized
		fun release() {

			//仅测试强制线程检查
			if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
				throw RuntimeException("Do not call from the main thread")
			}

			try {
				lock?.lock()
				enabled = false
				AppLog.loudness("isLoudnessEnable=$enabled")
				loudnessEnhancer?.setEnabled(false)
				loudnessEnhancer?.release()
				loudnessEnhancer = null
				AppLog.loudness("EQ声音增强释放成功")

			} catch (e2: Exception) {
				e2.printStackTrace()

			} finally {
				try {
					lock?.unlock()

				} catch (e: IllegalMonitorStateException) {
					e.printStackTrace()
				}
			}
		}


		/**
		 * Releases the current enhancer and creates an enabled one on sessionId. applyEnable then
		 * repeats the release-and-create cycle and applies targetGain or 0. Creation errors here
		 * are only printed, and applyEnable's result is not returned.
		 */
		@Synchronized
		fun setLoudnessEnabled(isEnable: Boolean) {

			//仅测试强制线程检查
			if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
				throw RuntimeException("Do not call from the main thread")
			}

			try {

				lock?.lock()
				AppLog.loudness("setEnable_isEnable=$isEnable")
				enabled = isEnable
				AppLog.loudness("isLoudnessEnable=$enabled")

				try {
					if (loudnessEnhancer != null) {
						loudnessEnhancer?.setEnabled(isEnable)
						loudnessEnhancer?.release()
						loudnessEnhancer = null
					}
				} catch (e2: Exception) {
					e2.printStackTrace()
				}

				try {
					loudnessEnhancer = LoudnessEnhancer(sessionId).also {
						it.setEnabled(true)
					}
				} catch (e2: Exception) {
					e2.printStackTrace()
				}

				applyEnable(isEnable)

			} catch (e1: InterruptedException) {
				e1.printStackTrace()
				AppLog.error(e1)

			} finally {
				try {
					lock?.unlock()

				} catch (e: IllegalMonitorStateException) {
					e.printStackTrace()
				}
			}
		}


		/**
		 * Applies a new gain in millibels. With no enhancer, it first runs initLoudness(true, 0,
		 * sessionId), which turns loudness on with gain 0, and it returns if creation still
		 * failed. The engine call is skipped when the gain already matches: with the engine at 0,
		 * gain 500 sets 500, and a second 500 does nothing.
		 */
		@Synchronized
		fun setTargetGain(gain: Int) {

			//仅测试强制线程检查
			if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
				throw RuntimeException("Do not call from the main thread")
			}

			try {

				lock?.lock()

				if (loudnessEnhancer == null) {
					initLoudness(true, 0, sessionId)

				}
				val enhancer = loudnessEnhancer ?: return

				try {

					if (gain != enhancer.targetGain.toInt()) {
						AppLog.verbose("setGain_gain=$gain")
						targetGain = gain
						enhancer.setTargetGain(gain)
					}

				} catch (e2: Exception) {
					e2.printStackTrace()
					AppLog.info(e2.message)
				}

			} catch (e1: InterruptedException) {
				e1.printStackTrace()
				AppLog.error(e1)

			} finally {
				try {
					lock?.unlock()

				} catch (e: IllegalMonitorStateException) {
					e.printStackTrace()
				}
			}
		}


		/**
		 * Moves the enhancer to a new session only on two listed device models or when
		 * DeviceQuirks.needsSessionUpdate() is true. Elsewhere it returns without changing the
		 * session or the enabled state. Otherwise it follows the same
		 * create-then-setLoudnessEnabled sequence as initLoudness and keeps targetGain.
		 */
		@Synchronized
		fun updateSessionId(newSessionId: Int, isEnable: Boolean) {

			//仅测试强制线程检查
			if (strictThreadCheck && (Thread.currentThread() == Looper.getMainLooper().thread)) {
				throw RuntimeException("Do not call from the main thread")
			}

			try {

				lock?.lock()

				val model = android.os.Build.MODEL

				// 仅以下设备跟随更新 SessionId
				if (model != "SM-J3110"
					&& !DeviceQuirks.needsSessionUpdate()
					&& model != "SAMSUNG-SM-G935A"
				) {
					return
				}
				AppLog.loudness("updateSessionId")

				try {
					if (loudnessEnhancer == null) {
						loudnessEnhancer = LoudnessEnhancer(newSessionId)
					} else if (sessionId != newSessionId) {
						loudnessEnhancer?.release()
						loudnessEnhancer = LoudnessEnhancer(newSessionId)
					}
				} catch (e: Exception) {
					e.printStackTrace()
					AppLog.info(e.message)
				}

				sessionId = newSessionId
				setLoudnessEnabled(isEnable)

			} catch (e: InterruptedException) {
				e.printStackTrace()
				AppLog.error(e)

			} finally {
				try {

					lock?.unlock()

				} catch (e: IllegalMonitorStateException) {
					e.printStackTrace()
				}
			}
		}
	}


	// API level abstraction
	class ApiLevelGate {

		/**
		 * UPSIDE_DOWN_CAKE is API level 34.
		 */
		fun isApi34OrLater(): Boolean =
			(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	}


}
