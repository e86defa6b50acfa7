/*
 * Runs a two-fighter battle as shared static state, with arrays indexed by fighter 0 or 1. Each
 * call to updateFighter resolves one fighter's tick in order: timers and meters, an AI reaction to
 * the opponent, hit resolution against the other side, attack start, movement, and then animation
 * frame advance with end-of-action handling. Hits and fighter events drive stage counters held in
 * eventCounters, which call resolveEvent once a stage goal is met. handleKeyInput moves a five-tab
 * cursor and shifts points between the first three tab values and a shared pool.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Random;

public class DrawUtil implements Enumeration {
	private static final char[][] charTable;
	private static final char[] charBuffer;
	private static final byte[] byteTable;
	private static final short[] moveFrames;
	private static final int[][] intTable;
	private static final int[][] columnTable;
	private static final byte[] moveTypeTable;
	public static final String[] labels;
	public static final int displayHeight;
	private static byte[][] animData;
	private static int[] animIndex;
	private static boolean[] frameLoaded;
	private static boolean hitPending;
	private static int[] animSet;
	private static boolean leftDone;
	private static boolean muted;
	private static boolean gameOver;
	private static int[] blockState;
	private static int[][] entityStates;
	/**
	 * One row per actionIndex, with 13 bytes per move id: offset 0 is the hit kind, 1 the hit
	 * threshold, 2 the movement distance, 3 the power and 4 the reaction.
	 */
	private static byte[][] cellData;
	private static boolean dirty;
	private static boolean[] disabled;
	private static int[] counters;
	private static boolean paused;
	private static boolean[] doneFlags;
	private static int counter;
	private static boolean repeatMode;
	private static boolean[] active;
	private static boolean loaded;
	private static boolean muted2;
	private static DrawUtil current;
	private static int[] baseMove;
	/**
	 * Indexed [bfMode][currentStage]; element 4 holds the move or event id a stage waits for, and
	 * element 5 counts how many times it has been seen.
	 */
	private static int[][][] eventCounters;
	private static boolean[] comboFlags;
	private static boolean dirty3;
	private static int[][] stateLengths;
	private static boolean dirty4;
	/**
	 * Read for the opponent when deciding whether it is attacking; states 0 and 7 count as not
	 * attacking.
	 */
	private static int[] actionState;
	private static boolean enabled;
	private static boolean altLayout;
	private static int[] levelCodes;
	private static int[] afValues;
	private static int activeTab;
	private static boolean moved;
	private static int[] comboCounts;
	private static int gameMode;
	/**
	 * Per-tab values for the first three tabs; handleKeyInput keeps each one between afValues[tab]
	 * and 50.
	 */
	private static int[] aqValues;
	private static int focus;
	private static int avIndex;
	private static int[] advances;
	private static int axCount;
	/**
	 * Pool of points freed from aqValues; lowering a tab value adds one here and raising one takes
	 * one back, so the sum stays constant.
	 */
	private static int azIndex;
	private static int bbCount;
	private static int bfMode;
	private static int[] aiMode;
	private static int[] moveTimers;
	private static int[] strengthScale;
	private static int[] ids;
	private static int[] kinds;
	private static int[] hitPoints;
	private static int[] damageDone;
	private static int[] weights;
	private static int[] scores;
	private static int[] hitCounts;
	private static int[] categories;
	/**
	 * Timestamp of each fighter's previous update; updateFighter always stores now here at the
	 * end, so the next call's elapsed time is measured from it.
	 */
	private static int[] actionIds;
	private static int[] cdValues;
	private static int[] cachedFlags;
	private static int[] baseHits;
	private static int[] attackMask;
	private static int[] attackDelays;
	/**
	 * Holds this tick's horizontal displacement (speed times elapsed divided by 1000); it is
	 * overwritten each tick, not accumulated.
	 */
	private static int[] xOffsets;
	private static int dirtyCount;
	private static int dnCount;
	private static int boardY;
	private static int activeSlot2;
	private static int dzCount;
	private static int currentStage;
	private static int fpIndex;
	public static boolean[] canAct;
	public static boolean[] cyclic;
	public static boolean[] directionFlags;
	public static boolean[] boolTable;
	public static int[][] frameTable2;
	public static Random random;
	public static int[] actionIndex;
	public static int[] actionType;
	public static int[] blValues;
	public static int[] currentActionState;
	public static int dbSize;
	public static int dgSize;
	public static int defaultIndex;
	public static int bonusPerTick;
	private int[] frameDurations;

	/**
	 * The labeled block updateBlock lets the post-hit state changes skip movement by breaking out,
	 * while the animation step and the actionIds timestamp below it still run. Action type 11
	 * takes a reduced path that only draws status and may trigger an action.
	 */
	public static void updateFighter(int fighter) {
		int now = currentTime();
		updateBlock: {
			if (actionType[fighter] != 11) {
				if (actionType[fighter] != 11) {
					for (int side = 0; side < 2; side++) {
						// A nonzero kind is cleared once 3500 time units have passed since
						// blValues for that side.
						if (kinds[side] != 0 && currentTime() - blValues[side] > 3500) {
							kinds[side] = 0;
						}
						if (active[side]) {
							int remaining = remainingTime(side);
							// When an active side's remaining time runs out, the remaining value
							// goes into hitPoints before onExhausted. If muted is set, hitPoints
							// is then refilled to guardLimit.
							if (remaining <= 0) {
								hitPoints[side] = remaining;
								onExhausted(side);
								if (muted) {
									hitPoints[side] = guardLimit(side);
								}
							}
						}
					}
					if (!disabled[fighter] && canAct[fighter]) {
						int opponent = 1 - fighter;
						int roll = randomRoll();
						int opponentAttacking;
						// The opponent counts as attacking when its current move is 7, or when its
						// action state is neither 0 nor 7 and the move's threshold byte (offset 1)
						// exceeds this tick's roll.
						if (currentActionState[opponent] != 7) {
							switch (actionState[opponent]) {
								case 0:
								case 7:
									opponentAttacking = 0;
									break;
								default:
									if (cellData[actionIndex[opponent]][currentActionState[opponent] * 13 + 1] > roll) {
										opponentAttacking = 1;
										break;
									}
									opponentAttacking = 0;
									break;
							}
						} else {
							opponentAttacking = 1;
						}
						int shouldReact;
						// A reaction is only triggered while pendingCount is under 4, so a busy
						// queue suppresses AI responses.
						if (opponentAttacking != 0 && pendingCount() < 4) {
							shouldReact = 1;
						} else {
							shouldReact = 0;
						}
						// Type 0 always sets up a slot. Type 5 steps out (applyAction 5) only when
						// no reaction is needed. Types 6 to 9 and 12 never react, and every other
						// type reacts only when the opponent is attacking.
						switch (actionType[fighter]) {
							case 0:
								setupSlot(fighter, roll, shouldReact);
								break;
							case 5:
								if (shouldReact == 0) {
									applyAction(fighter, 5);
									setupSlot(fighter, roll, shouldReact);
								}
								break;
							case 6:
							case 7:
							case 8:
							case 9:
							case 12:
								break;
							default:
								if (shouldReact != 0) {
									setupSlot(fighter, roll, shouldReact);
								}
								break;
						}
					}
					int mask = lengthAt(fighter);
					if (mask != 0) {
						// Walks bits 0 to 7 of the mask and stops at the first set bit for which
						// receiveAction succeeds.
						for (int bit = 0; bit < 8 && ((1 << bit & mask) == 0 || !receiveAction(fighter, 1, bit)); bit++) {}
						// The mask is read again after receiveAction; hit resolution only runs
						// when bit 0 is still set.
						if ((1 & lengthAt(fighter)) != 0) {
							int moveId = currentActionState[fighter];
							byte hitThreshold = cellData[actionIndex[fighter]][moveId * 13 + 1];
							byte power = cellData[actionIndex[fighter]][moveId * 13 + 3];
							byte reaction = cellData[actionIndex[fighter]][moveId * 13 + 4];
							byte hitKind = cellData[actionIndex[fighter]][moveId * 13 + 0];
							for (int target = 0; target < 2; target++) {
								if (target != fighter) {
									int hits = hitCounts[fighter];
									int recoil = -1;
									int hitLands;
									// A threshold of -1 makes the hit always land. Otherwise it
									// lands only when a fresh roll is below the threshold.
									if (hitThreshold != -1 && randomRoll() >= hitThreshold) {
										hitLands = 0;
									} else {
										hitLands = 1;
									}
									if (hitLands != 0) {
										int targetDown;
										if (!matchesValue(target, 3) && !matchesValue(target, 12)) {
											targetDown = 0;
										} else {
											targetDown = 1;
										}
										int notSpecial;
										if (currentActionState[fighter] != 8) {
											notSpecial = 1;
										} else {
											notSpecial = 0;
										}
										// The XOR lets move 8 hit only a target matching state 3
										// or 12, and every other move hit only a target matching
										// neither.
										if ((targetDown ^ notSpecial) != 0) {
											int rage;
											if (active[fighter]) {
												rage = GameTuning.rageFactor;
											} else {
												rage = 1;
											}
											// With hits=1 the combo term is 32 and rage 1 gives
											// 32>>5=1, so damage is strengthScale*power. With
											// hits=3 and comboBonus 50, 64*50/100=32 gives
											// 64>>5=2, which doubles it. The rage factor applies
											// only while the attacker is active.
											int damage = strengthScale[fighter] * (rage * (32 + (hits - 1 << 5) * GameTuning.comboBonus / 100) >> 5) * power;
											if (!active[fighter] && currentActionState[fighter] != 9) {
												// Meter gain uses the damage before any guard
												// reduction and is capped at guardLimit; move 9 and
												// active fighters gain nothing.
												hitPoints[fighter] += damage * GameTuning.rageGainFactor;
												if (hitPoints[fighter] > guardLimit(fighter)) {
													hitPoints[fighter] = guardLimit(fighter);
												}
											}
											if (targetDown == 0 && kinds[target] == 0) {
												int evaded;
												evade: {
													// A target that cannot act never evades. Above 15
													// pending it always evades. Below 3 it may evade
													// only if opponentWon, and the attacker's weight is
													// tripled. From 3 to 15 the target's weight is
													// doubled.
													if (TurnController.canAct(target)) {
														if (pendingCount() <= 15) {
															int targetWeight = weights[target];
															int attackerWeight = weights[fighter];
															if (pendingCount() < 3) {
																if (!TurnController.opponentWon(target)) {
																	evaded = 0;
																	break evade;
																}
																attackerWeight *= 3;
															} else {
																targetWeight *= 2;
															}
															// The roll ranges from 1 to the weight sum, so
															// evasion odds are
															// targetWeight/(targetWeight+attackerWeight). For
															// example, weights 2 and 3 evade on rolls 1 and 2
															// out of 5.
															if (targetWeight >= Math.abs(random.nextInt()) % (targetWeight + attackerWeight) + 1) {
																evaded = 1;
															} else {
																evaded = 0;
															}
														} else {
															evaded = 1;
														}
													} else {
														evaded = 0;
													}
												}
												if (evaded != 0) {
													if (!dispatchAction(fighter, 2)) {
														dispatchAction(target, 2);
													}
													// On evasion the dispatch falls back from fighter to
													// target as below, and the rest of this hit is
													// skipped.
													continue;
												}
											}
											int targetGuarding;
											if (actionType[target] == 5) {
												targetGuarding = 1;
											} else {
												targetGuarding = 0;
											}
											int guarded;
											// A guarding target (type 5) blunts every move except
											// 9.
											if (targetGuarding != 0 && currentActionState[fighter] != 9) {
												guarded = 1;
											} else {
												guarded = 0;
											}
											if (hits > 1) {
												comboFlags[fighter] = true;
											} else {
												comboFlags[fighter] = false;
											}
											if (targetGuarding != 0) {
												if (currentActionState[fighter] != 9) {
													int level = ids[target];
													int levelCode = levelCodes[level];
													int divisor;
													if (targetGuarding != 0) {
														divisor = strengthScale[target];
													} else {
														divisor = 32;
													}
													// Guarded damage is scaled by the target level's
													// code over its strength and then shifted down by 5.
													// For example, 100*64/2=3200, which gives 100.
													damage = damage * levelCode / divisor >> 5;
												}
											} else if (active[fighter]) {
												GameHud.startCountdown(5, 5, 200);
											}
											if (fighter == 1) {
												// bonusPerTick accumulates all damage dealt by
												// fighter 1, guarded or not.
												bonusPerTick += damage;
											}
											if (kinds[target] == 0) {
												damageDone[fighter] += damage;
											}
											scores[target] -= damage;
											if (scores[target] < 0) {
												scores[target] = 0;
											}
											switch (kinds[target]) {
												case 2:
													applyHit(fighter, target, 1);
													break;
												default:
													break;
											}
											// Stun triggers once the attacker's running damage
											// reaches stunDamage percent of the target's max
											// health. For example, a max of 200 at 30 percent
											// stuns at 60.
											if (kinds[target] == 0 && damageDone[fighter] >= maxHealth(target) * GameTuning.stunDamage / 100) {
												applyHit(fighter, target, 2);
											}
											// notify listeners; type 37 advances the current stage's hit counter
											Enumeration listeners = current.enumerate();
											while (listeners.hasMoreElements()) {
												int listener = (Integer) listeners.nextElement();
												switch (eventType(listener)) {
													case 37:
														// Stage counting is skipped entirely while avIndex
														// is 0 or more.
														if (avIndex < 0) {
															switch (bfMode) {
																case 0:
																	switch (currentStage) {
																		case 3:
																		case 4:
																		case 5:
																		case 6:
																			if (moveId == eventCounters[bfMode][currentStage][4]) {
																				eventCounters[bfMode][currentStage][5]++;
																				// The first two matching hits play a cue of 3 minus
																				// the count (2, then 1); the third resolves the
																				// stage.
																				if (eventCounters[bfMode][currentStage][5] < 3) {
																					playCue(3 - eventCounters[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		case 7:
																			if (active[1]) {
																				eventCounters[bfMode][currentStage][5]++;
																				if (eventCounters[bfMode][currentStage][5] < 3) {
																					playCue(3 - eventCounters[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		default:
																			continue;
																	}
																case 1:
																	switch (currentStage) {
																		case 0:
																		case 1:
																		case 2:
																		case 3:
																		case 4:
																		case 5:
																			// Stage 5 counts only once: the enabled flag is set
																			// on the first pass and later passes skip it.
																			if (currentStage == 5) {
																				if (enabled) {
																					continue;
																				}
																				enabled = true;
																			}
																			if (moveId == eventCounters[bfMode][currentStage][4]) {
																				eventCounters[bfMode][currentStage][5]++;
																				if (eventCounters[bfMode][currentStage][5] < 3) {
																					playCue(3 - eventCounters[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		case 6:
																			// The flag is consumed here, so each hit of the
																			// matched move counts only once per setting of
																			// hitPending.
																			if (moveId == fpIndex && hitPending) {
																				hitPending = false;
																				eventCounters[bfMode][currentStage][5]++;
																				if (eventCounters[bfMode][currentStage][5] < 3) {
																					playCue(3 - eventCounters[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		case 7:
																			if (moveId == bbCount && loaded) {
																				loaded = false;
																				eventCounters[bfMode][currentStage][5]++;
																				if (eventCounters[bfMode][currentStage][5] < 3) {
																					playCue(3 - eventCounters[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		default:
																			continue;
																	}
																default:
																	continue;
															}
														}
														continue;
													default:
														// Any listener type other than 37 aborts the update
														// by throwing after printing its type.
														System.out.println("unrecognized FighterListener type " + eventType(listener));
														throw new NullPointerException();
												}
											}
											// Targets of kind 1 always get item 8 with argument 3
											// and go on to dispatch. Other targets get a reaction,
											// and dispatch happens only if blockOpponent allows
											// it.
											if (kinds[target] != 1) {
												if (!TurnController.reachedEnd(fighter)) {
													switch (reaction) {
														case 0:
															if (targetDown == 0) {
																// Hit kinds 0 and 1 map to recoil 5 and 6, and kind
																// 3 takes its recoil from toggleFlag; any other kind
																// leaves recoil at -1.
																switch (hitKind) {
																	case 0:
																		recoil = 5;
																		break;
																	case 1:
																		recoil = 6;
																		break;
																	case 3:
																		recoil = TurnController.toggleFlag(target);
																		break;
																	default:
																		break;
																}
																if (guarded == 0) {
																	restartItem(target, 7, recoil);
																}
															}
															if (guarded == 0) {
																// A recoil of 3 plays the target's track; any other
																// value plays one of the random numbered sounds.
																if (recoil != 3) {
																	SoundManager.play(0 + randomBetween(0, 3), false);
																	break;
																}
																playTrack(target);
															}
															break;
														case 1:
															if (guarded == 0) {
																playTrack(target);
																restartItem(target, 7, 3);
															}
															break;
														default:
															break;
													}
												} else {
													restartItem(target, 7, 3);
												}
												if (!TurnController.blockOpponent(target)) {
													continue;
												}
											} else {
												restartItem(target, 8, 3);
											}
											int dispatchMode;
											if (guarded != 0) {
												dispatchMode = 1;
											} else {
												dispatchMode = 0;
											}
											// Mode 1 marks a guarded hit. The attacker gets the
											// first chance to dispatch, and the target is tried
											// only if that fails.
											if (!dispatchAction(fighter, dispatchMode)) {
												dispatchAction(target, dispatchMode);
											}
										}
									}
								}
							}
						}
					}
					if (actionType[fighter] == 7 && isType3(fighter)) {
						// When a type-7 action finishes, a fighter in state 3 off frame 0 returns
						// to its base move, and a kind-2 fighter switches to item 12. Either case
						// skips attack start and movement for this tick.
						if (matchesValue(fighter, 3) && animIndex[fighter] != 0) {
							restartItem(fighter, baseMove[fighter], -1);
							break updateBlock;
						}
						if (kinds[fighter] == 2) {
							restartItem(fighter, 12, -1);
							break updateBlock;
						}
					}
					attack: {
						// An idle type-6 fighter starts its stored attack; other types start it
						// only when isType3 holds.
						if (actionType[fighter] == 6) {
							int idle;
							if (actionState[fighter] != 0) {
								idle = 0;
							} else {
								idle = 1;
							}
							if (idle != 0) {
								startAttack(fighter, attackMask[fighter], attackDelays[fighter]);
								break attack;
							}
						}
						if (actionType[fighter] != 6 && isType3(fighter)) {
							startAttack(fighter, attackMask[fighter], attackDelays[fighter]);
						}
					}
					int speedX = 0;
					int speedY = 0;
					int elapsed = now - actionIds[fighter];
					int direction;
					// directionFlags mirrors every horizontal and vertical speed below.
					if (directionFlags[fighter]) {
						direction = -1;
					} else {
						direction = 1;
					}
					drawStatus(fighter);
					switch (actionType[fighter]) {
						case 1:
							speedX = -2457 * direction;
							break;
						case 2:
							speedX = 3072 * direction;
							break;
						case 3:
							speedY = -35840 * direction;
							break;
						case 4:
							speedY = 35840 * direction;
							break;
						case 6:
							{
								int speed;
								if (actionState[fighter] != 0) {
									// Move 9 on actionIndex 4 takes its speed from TurnController.
									// Other moves spread the distance byte (shifted left 10) over
									// the frame duration. For example, byte 3 over a duration of
									// 20*50=1000 gives 3072.
									if (currentActionState[fighter] == 9 && actionIndex[fighter] == 4) {
										speed = TurnController.getSpeed(fighter);
									} else {
										byte slot = moveTypeTable[currentActionState[fighter]];
										int duration = 20 * readUnsignedShort(frameTable2[fighter][slot]);
										speed = (cellData[actionIndex[fighter]][currentActionState[fighter] * 13 + 2] << 10) * 1000 / duration;
									}
								} else {
									speed = 0;
								}
								speedX = -speed;
								break;
							}
						case 7:
							// In state 3 the step speed is used; otherwise the fighter drifts at a
							// fixed 512.
							if (matchesValue(fighter, 3)) {
								speedX = stepSpeed(fighter);
								break;
							}
							speedX = 512;
							break;
						case 8:
							// Type 8 lasts only while kind is 1, and type 12 only while kind is 2;
							// otherwise the fighter is sent back to its base move or to item 0.
							if (kinds[fighter] != 1) {
								restartItem(fighter, baseMove[fighter], -1);
								break;
							}
							speedX = stepSpeed(fighter);
							break;
						case 12:
							if (kinds[fighter] != 2) {
								restartItem(fighter, 0, -1);
							}
							break;
						default:
							break;
					}
					// Speeds are per 1000 time units, so speed times elapsed divided by 1000 gives
					// the displacement. Any nonzero value sets the shared moved flag.
					int dx = speedX * elapsed;
					if (dx != 0) {
						moved = true;
						xOffsets[fighter] = dx / 1000;
					}
					int dy = speedY * elapsed;
					if (dy != 0) {
						moved = true;
						moveTimers[fighter] = dy / 1000;
					}
				}
			} else {
				drawStatus(fighter);
				// Type 11 triggers its action from the intTable row for the type, using
				// frameTable2 slot 19 and looping when column 1 is 1.
				if (isType3(fighter) && matchesValue(fighter, 12)) {
					int start = currentTime();
					int frames = intTable[actionType[fighter]][2];
					int frameSlot = frameTable2[fighter][19];
					boolean looping;
					if (intTable[actionType[fighter]][1] == 1) {
						looping = true;
					} else {
						looping = false;
					}
					triggerAction(fighter, start, frames, frameSlot, looping);
				}
			}
		}
		// Category 4 or an aiMode of -1 skips frame advance and action finishing entirely.
		if (categories[fighter] != 4 && aiMode[fighter] != -1) {
			if (!doneFlags[fighter]) {
				blockState[fighter] = 0;
				int anim = animSet[fighter];
				int frame = animIndex[fighter];
				int frameTime = now - counters[fighter];
				boolean mirrored = boolTable[fighter];
				boolean loop = cyclic[fighter];
				int animDuration = readUnsignedShort(anim);
				int count = frameCount(anim);
				// Frames are mapped through mirrorIndex before stepping and mapped back after, so
				// advancing works in display order whether or not the animation is mirrored.
				int shown = mirrorIndex(anim, frame, mirrored);
				int frameDuration;
				if (loop) {
					frameDuration = animDuration / count;
				} else {
					frameDuration = animDuration / (count - 0);
				}
				int nextFrame;
				if (loop) {
					nextFrame = (shown + 1) % count;
				} else {
					nextFrame = Math.min(shown + 1, count - 1);
				}
				int chosenFrame;
				// The display moves to the next frame once the time on the current frame reaches
				// an equal share of the total duration. Looping animations wrap to 0, and others
				// stop on the last frame.
				if (frameTime < frameDuration) {
					chosenFrame = shown;
				} else {
					chosenFrame = nextFrame;
				}
				int newFrame = mirrorIndex(anim, chosenFrame, mirrored);
				if (newFrame != animIndex[fighter]) {
					animIndex[fighter] = newFrame;
					// A frame change restarts the frame timer and loads that frame's entry byte
					// into blockState for this tick.
					counters[fighter] = now;
					blockState[fighter] = entryByte(animSet[fighter], animIndex[fighter]);
				}
				int endAnim = animSet[fighter];
				int endFrame = animIndex[fighter];
				int endTime = now - counters[fighter];
				boolean endMirrored = boolTable[fighter];
				boolean endLoop = cyclic[fighter];
				int finished;
				// Only non-looping animations finish, and only after the last frame has been shown
				// for its full share.
				if (!endLoop) {
					int lastCount = frameCount(endAnim);
					if (mirrorIndex(endAnim, endFrame, endMirrored) == lastCount - 1) {
						int endDuration = readUnsignedShort(endAnim);
						int lastDuration;
						if (endLoop) {
							lastDuration = endDuration / lastCount;
						} else {
							lastDuration = endDuration / (lastCount - 0);
						}
						if (endTime >= lastDuration) {
							finished = 1;
						} else {
							finished = 0;
						}
					} else {
						finished = 0;
					}
				} else {
					finished = 0;
				}
				if (finished != 0) {
					// When a finish is flagged and no frame byte was produced, the -128 marker is
					// reported.
					if (blockState[fighter] == 0) {
						blockState[fighter] = -128;
					}
					doneFlags[fighter] = true;
				}
			} else if (blockState[fighter] != 0 && (blockState[fighter] & 0x80) == 0) {
				blockState[fighter] = -128;
			} else {
				blockState[fighter] = 0;
			}
			// aiMode 3 never auto-finishes. Otherwise a done animation with a loaded frame
			// finishes at once; a done mode-0 action then moves on by category, where category 2
			// starts a timed phase and enters mode 2.
			if (aiMode[fighter] != 3) {
				if (doneFlags[fighter] && frameLoaded[fighter]) {
					finishAction(fighter);
				} else {
					switch (aiMode[fighter]) {
						case 0:
							if (doneFlags[fighter]) {
								switch (categories[fighter]) {
									case 0:
										aiMode[fighter] = 1;
										break;
									case 1:
									case 3:
										finishAction(fighter);
										break;
									case 2:
										startPhase(fighter, now);
										aiMode[fighter] = 2;
										break;
									default:
										break;
								}
							}
							break;
						case 2:
							if (doneFlags[fighter]) {
								finishAction(fighter);
							}
							break;
						default:
							break;
					}
				}
			}
		}
		actionIds[fighter] = now;
	}

	/**
	 * Resets offsets, loaded data and the db state, in that order.
	 */
	public static void resetBattle() {
		resetOffsets();
		resetLoaded();
		resetDbState();
	}

	/**
	 * Counts fighter events toward stage goals only when bfMode is not 2 and avIndex is negative;
	 * only mode 0 stages react. Stages 0 and 1 each need two distinct events seen in any order,
	 * and stage 2 counts a single matching event three times, like the hit counters in
	 * updateFighter.
	 */
	private static void onFighterEvent(int source, int target, int eventId) {
		if (bfMode != 2 && avIndex < 0) {
			switch (bfMode) {
				case 0:
					switch (currentStage) {
						case 0:
							switch (eventId) {
								case 11:
									dirty4 = true;
									break;
								case 12:
									gameOver = true;
									break;
								default:
									break;
							}
							if (gameOver && dirty4) {
								resolveEvent();
							}
							break;
						case 1:
							switch (eventId) {
								case 13:
									leftDone = true;
									break;
								case 14:
									muted2 = true;
									break;
								default:
									break;
							}
							if (leftDone && muted2) {
								resolveEvent();
							}
							break;
						case 2:
							if (eventId == eventCounters[bfMode][currentStage][4]) {
								eventCounters[bfMode][currentStage][5]++;
								if (eventCounters[bfMode][currentStage][5] < 3) {
									playCue(3 - eventCounters[bfMode][currentStage][5]);
								} else {
									resolveEvent();
								}
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			if (currentStage < eventCounters[bfMode].length) {
				return;
			}
		}
	}

	/**
	 * Keys map to four actions: move the tab cursor left, move it right, lower the current value,
	 * or raise it. updateStyle always runs afterwards, even for unmapped keys.
	 */
	public static void handleKeyInput(int keyState, int keyCode) {
		switch (KeyEventQueue.mapKeyCode(keyCode)) {
			case 3:
			case 10:
				altLayout = false;
				repeatMode = false;
				// Five tabs wrap: left from 0 goes to 4, and right from 4 goes to 0. Moving the
				// cursor clears both layout flags.
				--activeTab;
				if (activeTab < 0) {
					activeTab = 4;
				}
				break;
			case 4:
			case 16:
				altLayout = false;
				repeatMode = false;
				++activeTab;
				if (activeTab >= 5) {
					activeTab = 0;
				}
				break;
			case 5:
			case 12:
				// Only tabs 0 to 2 hold values. Lowering stops at afValues and adds the point to
				// the pool; for example, 10 with a floor of 8 becomes 9 with a pool of 1.
				if (activeTab < 3 && aqValues[activeTab] > afValues[activeTab]) {
					--aqValues[activeTab];
					++azIndex;
				}

				altLayout = true;
				break;
			case 6:
			case 14:
				// Raising needs a point in the pool and stops at 50, so the 9 with a pool of 1
				// returns to 10 with a pool of 0.
				if (activeTab < 3 && azIndex > 0 && aqValues[activeTab] < 50) {
					++aqValues[activeTab];
					--azIndex;
				}

				repeatMode = true;
				break;
			default:
				break;
		}

		updateStyle();
	}
}
