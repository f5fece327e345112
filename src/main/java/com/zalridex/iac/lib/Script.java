/*
 * Runs one compiled animation script against the projector's active scene. load reads the script's
 * name, sound names, main block and named blocks from a ByteBuffer, then prepare pre-scans the
 * main block for sprite batches and point arrays. setup clears variables and rewinds the main
 * block. Each call to loop then executes a single token: it drives sprites, sounds and variables,
 * moves between blocks, or registers and polls events. Blocks and contexts are kept on two
 * parallel stacks, so call_block can run a block of another Script while names resolve in that
 * script.
 */
package com.zalridex.iac.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zalridex.iac.lib.union.OpType;
import com.zalridex.iac.lib.union.TokenType;
import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.Vector;

public class Script
{
	/**
	 * Named blocks, in load order, that the block, branch, case and event commands jump to;
	 * getBlock searches the current context's list and the first matching name wins.
	 */
	Vector<TokenBlock> 			m_Blocks		= new Vector<TokenBlock>();
	/**
	 * enterBlock always pushes onto this stack and m_ContextStack together, and exitBlock pops
	 * both, so their depths stay equal and each entry pair is the block and context that execution
	 * resumes in.
	 */
	Stack<TokenBlock> 			m_BlockStack 	= new Stack<TokenBlock>();
	Stack<Script> 				m_ContextStack	= new Stack<Script>();
	
	/**
	 * Owning manager; loop reaches global ints, other scripts, the random source and the projector
	 * (scene, sounds, scale, Android context) through it, so it must be set before loop runs.
	 * dispose sets it to null.
	 */
	ScriptManager				m_Parent;
	TokenBlock					m_CurrentBlock;
	/**
	 * Script whose blocks, variables, batches and point lists all name lookups use. It is this
	 * script except while a block entered by call_block is running.
	 */
	Script						m_CurrentContext;
	/**
	 * Touchable sprites reported by touchEvent since the last loop call; wait_event hands it to
	 * each event's isFired, and loop clears it before returning.
	 */
	Vector<Sprite>					m_Touched		= new Vector<Sprite>();
	/**
	 * Sprites the touch command has enabled; touchEvent ignores any sprite not listed here.
	 */
	Vector<Sprite>					m_Touchable		= new Vector<Sprite>();
	Vector<IntVar> 				m_IntVars		= new Vector<IntVar>();
	Vector<BoolVar> 			m_BoolVars		= new Vector<BoolVar>();
	/**
	 * Output buffer of selectSprites, cleared and refilled on every call, so each handler reads it
	 * immediately after its own selectSprites call.
	 */
	Vector<Sprite>					m_SelectedSprites = new Vector<Sprite>();
	Vector<SpriteBatch>			m_SpriteBatchs 	= new Vector<SpriteBatch>();
	SpriteBatch					m_CurrentBatch;
	Vector<PointList>			m_PointListArray = new Vector<PointList>();
	PointList					m_CurrentPointList;
	/**
	 * Sound names read by load; load_scene passes them to the sound manager before switching
	 * scenes.
	 */
	Vector<String>				m_Sounds		= new Vector<String>();
	
	/**
	 * A single value and choice are held for the switch, so a begin_switch met before end_switch
	 * replaces both the value and any case already chosen.
	 */
	int							m_SwitchValue;
	TokenBlock					m_SwitchBlock;
	
	/**
	 * Top-level block. When it runs out of tokens, loop returns false instead of popping a block.
	 */
	TokenBlock					m_Main		= new TokenBlock();
	String						Name;
	String						m_Code;
	
	public Script()
	{
		m_Main.Name = "Main";
	}
	
	/**
	 * Releases the named blocks, batches, point lists and pushed contexts, and detaches from the
	 * manager.
	 */
	void dispose()
	{
		clearBlocks();
		clearBatchs();
		clearArrays();
		
		while(m_ContextStack.size() > 0)
			m_ContextStack.pop();
		
		m_Parent = null;
	}
	
	void clearBlocks() 
	{
		// Each named block is disposed before the list is emptied.
		for (int i = 0; i < m_Blocks.size(); i++)
			m_Blocks.get(i).dispose();
		m_Blocks.clear();
	}
	
	void clearBatchs()
	{
		m_CurrentBatch = null;
		m_SpriteBatchs.clear();
	}
	
	void clearArrays()
	{
		m_CurrentPointList = null;
		m_PointListArray.clear();
	}
	
	void clearVars()
	{
		m_IntVars.clear(); 
		m_BoolVars.clear();
	}	
	
	/**
	 * Pre-scans the whole main block so that batches and point arrays defined there exist before
	 * any command refers to them. Setting m_CurrentContext to this is what lets every lookup work
	 * right after load.
	 */
	void prepare() 
	{
		clearBatchs();
		clearArrays();
		
		m_Main.reset(); 
		TokenBlock.Token token = m_Main.getNextToken();
		while (token != null)
		{
			if (token.TokenType == TokenType.BLOCK)
			{
				// The split is used only by push into a point array, which reads args[0] and
				// args[1] as x and y.
				String[] args = token.TokenArgs.split(" ");
				if (token.TokenValue.equals("begin_batch"))
				{
					m_CurrentBatch = new SpriteBatch();
					// The whole argument string becomes the name, so a name containing spaces is
					// kept intact.
					m_CurrentBatch.Name = token.TokenArgs;
					m_SpriteBatchs.add(m_CurrentBatch);				
				} 
				else if (token.TokenValue.equals("end_batch"))
				{
					m_CurrentBatch = null;
				} 
				else if (token.TokenValue.equals("begin_array"))
				{
					m_CurrentPointList = new PointList();
					m_CurrentPointList.Name = token.TokenArgs;
					m_PointListArray.add(m_CurrentPointList);
				} 
				else if (token.TokenValue.equals("end_array"))
				{
					m_CurrentPointList = null;
				} 
				else if (token.TokenValue.equals("push"))
				{
					// push feeds whichever of a batch and an array are open, both if both are. A
					// batch stores the full argument string as one sprite name; an array needs two
					// integers, and Integer.parseInt throws NumberFormatException otherwise.
					if (m_CurrentBatch != null)
						m_CurrentBatch.Sprites.add(token.TokenArgs);
					if (m_CurrentPointList != null)
						m_CurrentPointList.add(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
				}
			}
			token = m_Main.getNextToken();
		}	
		// Clearing these after the scan stops a begin_batch or begin_array left open in the main
		// block from collecting pushes during loop.
		m_CurrentBatch = null;
		m_CurrentPointList = null;
		
		m_CurrentContext = this;
	}
	
	/**
	 * Must run after load and before the first loop call. Local int and bool variables are
	 * discarded and point arrays are unmarked, but batches and arrays built by prepare are kept.
	 */
	void setup()
	{
		clearVars();
		m_Main.reset();
		for (int i = 0; i < m_PointListArray.size(); i++)
			m_PointListArray.get(i).reset();
		m_CurrentBlock = m_Main;
		m_CurrentContext = this;
	}
	
	/**
	 * Executes one token from the current block. It returns false when the script must pause:
	 * either wait_event is still waiting on unfired events, or the main block is exhausted. It
	 * returns true otherwise, including after stepping into or out of a block.
	 */
	boolean loop() 
	{
		boolean res = true;
		//--------GetCommand-----------------------------------------
		TokenBlock.Token token = m_CurrentBlock.getNextToken();
		if (token != null)
		{
			// Batch and array definitions met while running are handled just as in prepare, so
			// definitions inside named blocks are registered when those blocks run; they are added
			// to this script's lists.
			if (token.TokenType == TokenType.BLOCK)
			{
				String[] args = token.TokenArgs.split(" ");
				if (token.TokenValue.equals("begin_batch"))
				{
					m_CurrentBatch = new SpriteBatch();
					m_CurrentBatch.Name = token.TokenArgs;
					m_SpriteBatchs.add(m_CurrentBatch);				
				} 
				else if (token.TokenValue.equals("end_batch"))
				{
					m_CurrentBatch = null;
				} 
				else if (token.TokenValue.equals("begin_array"))
				{
					m_CurrentPointList = new PointList();
					m_CurrentPointList.Name = token.TokenArgs;
					m_PointListArray.add(m_CurrentPointList);
				} 
				else if (token.TokenValue.equals("end_array"))
				{
					m_CurrentPointList = null;
				} 
				else if (token.TokenValue.equals("push"))
				{
					if (m_CurrentBatch != null)
						m_CurrentBatch.Sprites.add(token.TokenArgs);
					if (m_CurrentPointList != null)
						m_CurrentPointList.add(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
				}
			}
			else if (token.TokenType == TokenType.FUNCTION)
			{
				String[] args = token.TokenArgs.split(" ");
				// play_anim takes a sprite query, an animation name and an optional "loop";
				// blend_anim below takes the same plus an integer in args[2] that is passed where
				// this passes 0.
				if (token.TokenValue.equals("play_anim")) 
				{
					String arg = "";
					if (args.length > 2)
						arg = args[2];
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.play(sprite.findAnimation(args[1]), 0, arg.equals("loop"), 0);
						}
					}
				}
				if (token.TokenValue.equals("blend_anim")) 
				{
					String arg = "";
					if (args.length > 3)
						arg = args[3];
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.play(sprite.findAnimation(args[1]), 0, arg.equals("loop"), Integer.parseInt(args[2]));
						}
					}
				}
				if (token.TokenValue.equals("pause_anim")) 
				{
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.pause();
						}
					}
				}
				if (token.TokenValue.equals("resume_anim")) 
				{
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.resume();
						}
					}
				}
				if (token.TokenValue.equals("stop_anim")) 
				{
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.stop();
						}
					}
				}
				// transition takes a query, then either x and y or the word "array" and an array
				// name, then the integer args[3], then an optional "offset". Coordinates are
				// multiplied by the projector's m_Scale before being passed on.
				if (token.TokenValue.equals("transition")) 
				{
					String arg = "";
					if (args.length > 4)
						arg = args[4];
					PointList PointArray = null;
					if (args[1].equals("array"))
						PointArray = getPointList(args[2]);
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							if (PointArray != null)
							{
								// Each selected sprite draws its own unmarked point from the
								// array. Once the array is used up, get returns null and the
								// remaining sprites are left where they are.
								Point pt = PointArray.get();
								if (pt != null)
									sprite.transitionTo(pt.X * m_Parent.Projector.m_Scale, pt.Y * m_Parent.Projector.m_Scale, 0, Integer.parseInt(args[3]), arg.equals("offset"));
							}
							else
								sprite.transitionTo(Integer.parseInt(args[1]) * m_Parent.Projector.m_Scale, Integer.parseInt(args[2]) * m_Parent.Projector.m_Scale, 0, Integer.parseInt(args[3]), arg.equals("offset"));
						}
					}
				}
				if (token.TokenValue.equals("transform")) 
				{
					String arg = "";
					if (args.length > 2)
						arg = args[2];
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.transform(args[1], arg.equals("offset"));
						}
					}
				}
				if (token.TokenValue.equals("reset_sprite")) 
				{
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.reset();
						}
					}
				}
				// attach takes the sprite that receives binding, the sprite owning the attach
				// point, and the attach point's index. The point is read from the first sprite of
				// the second query before the first query overwrites m_SelectedSprites.
				if (token.TokenValue.equals("attach"))
				{
					AttachPoint attach = null;
					if (selectSprites(args[1])) 
					{
						attach = m_SelectedSprites.get(0).m_AttachList.get(Integer.parseInt(args[2]));
					}
					if (attach != null && selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							sprite.bind(attach);
						}
					}
				}
				if (token.TokenValue.equals("visible")) 
				{
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							// Any value other than "off" makes the sprite visible.
							sprite.m_Visible = !args[1].equals("off");
						}
					}
				}
				if (token.TokenValue.equals("tex_anim_change")) 
				{
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							if (sprite.texture != null)
								sprite.texture.setSequence(sprite.texture_data, args[1]);
						}
					}
				}
				if (token.TokenValue.equals("tex_anim_play")) 
				{
					String arg = "";
					if (args.length > 1)
						arg = args[1];
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							if (sprite.texture != null)
								sprite.texture.play(sprite.texture_data, arg.equals("once"));
						}
					}
				}
				if (token.TokenValue.equals("tex_anim_stop")) 
				{
					// Without a second argument, -1 is passed to stop.
					String arg = "-1";
					if (args.length > 1)
						arg = args[1];
					if (selectSprites(args[0])) 
					{
						for (int i = 0; i < m_SelectedSprites.size(); i++)
						{
							Sprite sprite = m_SelectedSprites.get(i);
							if (sprite.texture != null)
								sprite.texture.stop(sprite.texture_data, Integer.parseInt(arg));
						}
					}
				}
				// With no mark the sound is played. "reset" stops it and plays it again; any other
				// word is passed to playMark as a mark name.
				if (token.TokenValue.equals("play_sound")) 
				{
					String arg = "";
					if (args.length > 1)
						arg = args[1];
					// Only the first sound with a matching name is affected, here and in the other
					// sound commands.
					for (int i = 0; i < m_Parent.Projector.m_SoundManager.m_Sounds.size(); i++) 
					{
						Sound sound = m_Parent.Projector.m_SoundManager.m_Sounds.get(i);
						if (sound.Name.equals(args[0])) 
						{
							if (arg.equals(""))
							{
								sound.playSound();
								break;
							}
							else
								if (arg.equals("reset"))
								{
									sound.stopSound();
									sound.playSound();
								}
								else
									sound.playMark(arg);
							break;
						}
					}
				}
				if (token.TokenValue.equals("stop_sound")) 
				{
					for (int i = 0; i < m_Parent.Projector.m_SoundManager.m_Sounds.size(); i++) 
					{
						Sound sound = m_Parent.Projector.m_SoundManager.m_Sounds.get(i);
						if (sound.Name.equals(args[0])) 
						{
							sound.stopSound();
							break;
						}
					}
				}
				if (token.TokenValue.equals("play_music")) 
				{
					String arg = "";
					if (args.length > 1)
						arg = args[1];
					for (int i = 0; i < m_Parent.Projector.m_SoundManager.m_Sounds.size(); i++) 
					{
						Sound sound = m_Parent.Projector.m_SoundManager.m_Sounds.get(i);
						if (sound.Name.equals(args[0])) 
						{
							sound.playMusic(arg.equals("loop"));
							break;
						}
					}
				}
				if (token.TokenValue.equals("stop_music")) 
				{
					for (int i = 0; i < m_Parent.Projector.m_SoundManager.m_Sounds.size(); i++) 
					{
						Sound sound = m_Parent.Projector.m_SoundManager.m_Sounds.get(i);
						if (sound.Name.equals(args[0])) 
						{
							sound.stopMusic();
							break;
						}
					}
				}
				if (token.TokenValue.equals("reset_array")) 
				{
					PointList PointArray = getPointList(args[0]);
					if (PointArray != null) 
						PointArray.reset();
				}
				// This script's sounds are handed to the sound manager first. The optional static
				// scene is selected before the main scene, which is then reset.
				if (token.TokenValue.equals("load_scene")) 
				{
					m_Parent.Projector.m_SoundManager.load_sounds(m_Sounds);
					if (args.length > 1)
						m_Parent.Projector.selectStaticScene(args[1]);
					m_Parent.Projector.selectScene(args[0]);
					m_Parent.Projector.m_ActiveScene.reset();
				}
				if (token.TokenValue.equals("run_script")) 
				{
					// The script is looked up by name, and the result of findScript is passed
					// straight to the manager's run.
					m_Parent.run(m_Parent.findScript(args[0]));
				}
				if (token.TokenValue.equals("open_url")) 
				{
					// The manager's getString resolves the address from the two arguments.
					Uri uri = Uri.parse(m_Parent.getString(args[0], args[1]));
					try
					{
						// If no installed app can handle the VIEW intent, the
						// ActivityNotFoundException is caught and the command does nothing.
						m_Parent.Projector.mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));	
					}
					catch(ActivityNotFoundException e)
					{
						
					}	
				}
				// For example, "reserve int score 5 global" asks the manager for a global int.
				// "reserve int score 5" or "reserve int score" makes a local one, defaulting to 0.
				// "reserve bool done" defaults to false. addIntVar and addBoolVar keep the first
				// value when a name is reserved twice.
				if (token.TokenValue.equals("reserve")) 
				{
					if (args[0].equals("int"))
					{
						// With four or more arguments, only "global" in args[3] has an effect; any
						// other word reserves nothing.
						if (args.length > 3)
						{
							if (args[3].equals("global"))
								m_Parent.acquireInt(args[1], Integer.parseInt(args[2]));
						}
						else
							addIntVar(args[1], (args.length > 2) ? Integer.parseInt(args[2]) : 0);
					} else 
					if(args[0].equals("bool"))
					{
						addBoolVar(args[1], (args.length > 2) ? args[2].equals("true") : false);
					}
				}
				// setIntVar and setBoolVar silently ignore names that were never reserved.
				if (token.TokenValue.equals("set")) 
				{
					if (args[0].equals("int"))
						setIntVar(args[1], Integer.parseInt(args[2]));
						 
					else if(args[0].equals("bool"))
						setBoolVar(args[1], args[2].equals("true"));
				}
				if (token.TokenValue.equals("inc")) 
				{
					// For "inc score 2", the value becomes 2 plus the current score. If args[0] is
					// neither a global nor a local int, getIntVar tries to parse the name as a
					// number.
					setIntVar(args[0], Integer.parseInt(args[1]) + getIntVar(args[0]));
				}
				if (token.TokenValue.equals("inv")) 
				{
					setBoolVar(args[0], !getBoolVar(args[0]));
				}
				if (token.TokenValue.equals("random")) 
				{
					int min = Integer.parseInt(args[1]), max = Integer.parseInt(args[2]);
					// nextInt(max - min + 1) makes both bounds inclusive: for 2 and 5 it yields
					// 0..3, so the value is 2..5. max < min gives nextInt a non-positive bound,
					// which throws IllegalArgumentException.
					int value = min + m_Parent.m_Random.nextInt(max - min + 1);
					setIntVar(args[0], value);
				}
				// Forms: "is|not boolVar then [else]" and "eq|neq|lt|gt a b then [else]". A target
				// of "exit" leaves the current block, "nothing" does nothing, and any other word
				// names a block to enter. An unknown block name is skipped.
				if (token.TokenValue.equals("branch")) 
				{
					if (args[0].equals("is"))
					{
						if(getBoolVar(args[1]))
						{
							if (args[2].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[2].equals("nothing"))
							{
								TokenBlock block = getBlock(args[2]);
								if (block != null)
									enterBlock(block);
							}
						}
						else if (args.length > 3)
						{
							if (args[3].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[3].equals("nothing"))
							{
								TokenBlock block = getBlock(args[3]);
								if (block != null)
									enterBlock(block);
							}
						}
					} 
					else 
					if(args[0].equals("not"))
					{
						if(!getBoolVar(args[1]))
						{
							if (args[2].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[2].equals("nothing"))
							{
								TokenBlock block = getBlock(args[2]);
								if (block != null)
									enterBlock(block);
							}
						}
						else if (args.length > 3)
						{
							if (args[3].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[3].equals("nothing"))
							{
								TokenBlock block = getBlock(args[3]);
								if (block != null)
									enterBlock(block);
							}
						}
					}	
					else if(args[0].equals("eq"))
					{
						// Each operand goes through getIntVar, so it can be a variable or a
						// literal number. For example, "eq lives 0 over" enters block "over" when
						// lives holds 0.
						if(getIntVar(args[1]) == getIntVar(args[2]))
						{
							if (args[3].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[3].equals("nothing"))
							{
								TokenBlock block = getBlock(args[3]);
								if (block != null)
									enterBlock(block);
							} 
						}
						else if (args.length > 4)
						{
							if (args[4].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[4].equals("nothing"))
							{
								TokenBlock block = getBlock(args[4]);
								if (block != null)
									enterBlock(block);
								} 
						}
					}	
					else if(args[0].equals("neq"))
					{
						if(getIntVar(args[1]) != getIntVar(args[2]))
						{
							if (args[3].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[3].equals("nothing"))
							{
								TokenBlock block = getBlock(args[3]);
								if (block != null)
									enterBlock(block);
							}
						}
						else if (args.length > 4)
						{
							if (args[4].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[4].equals("nothing"))
							{
								TokenBlock block = getBlock(args[4]);
								if (block != null)
									enterBlock(block);
							}
						}
					}
					else if(args[0].equals("lt"))
					{
						if(getIntVar(args[1]) < getIntVar(args[2]))
						{
							if (args[3].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[3].equals("nothing"))
							{
								TokenBlock block = getBlock(args[3]);
								if (block != null)
									enterBlock(block);
							}
						}
						else if (args.length > 4)
						{
							if (args[4].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[4].equals("nothing"))
							{
								TokenBlock block = getBlock(args[4]);
								if (block != null)
									enterBlock(block);
							}
						}
					}
					else if(args[0].equals("gt"))
					{
						if(getIntVar(args[1]) > getIntVar(args[2]))
						{
							if (args[3].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[3].equals("nothing"))
							{
								TokenBlock block = getBlock(args[3]);
								if (block != null)
									enterBlock(block);
							}
						}
						else if (args.length > 4)
						{
							if (args[4].equals("exit"))
							{
								exitBlock();
							} else
							if (!args[4].equals("nothing"))
							{
								TokenBlock block = getBlock(args[4]);
								if (block != null)
									enterBlock(block);
							}
						}
					}
					else
					if(args[0].equals("stab"))
					{
						
					}
				}
				if (token.TokenValue.equals("block")) 
				{
					// Entering a block keeps the current context, so the block name is looked up
					// in the context already active.
					TokenBlock block = getBlock(args[0]);
					if (block != null)
						enterBlock(block);
				}
				if (token.TokenValue.equals("exit_block")) 
				{
					exitBlock();
				}
				if (token.TokenValue.equals("call_block")) 
				{
					// The called script's block runs with that script as context, so its own
					// blocks and variables are used until exitBlock restores this context.
					Script script = m_Parent.findScript(args[0]);
					if (script != null)
					{
						TokenBlock block = script.getBlock(args[1]);
						if (block != null)
							enterBlock(block, script);
					}
				}
				if (token.TokenValue.equals("begin_switch")) 
				{
					m_SwitchBlock = null;
					// The value is read once here, so later case_switch tokens compare against it
					// even if the variable changes.
					m_SwitchValue = getIntVar(args[0]);								
				}
				if (token.TokenValue.equals("case_switch")) 
				{
					// Every matching case overwrites the choice, so the last match before
					// end_switch wins.
					if (m_SwitchValue == getIntVar(args[0]))
						m_SwitchBlock = getBlock(args[1]);
				}
				if (token.TokenValue.equals("end_switch")) 
				{
					if (m_SwitchBlock != null)
						enterBlock(m_SwitchBlock);
				}
				// "touch clear" empties the touchable list. Otherwise args[0] is enable, disable,
				// mask or unmask, and every later argument is a sprite query. Only enable and
				// disable change m_Touchable.
				if (token.TokenValue.equals("touch")) 
				{
					if (args[0].equals("clear"))
						m_Touchable.clear();
					else
						for (int i = 1; i < args.length; i++)
						{
							if (selectSprites(args[i]))
							{
								for (int j = 0; j < m_SelectedSprites.size(); j++)
								{
									Sprite sprite = m_SelectedSprites.get(j);
									if (args[0].equals("enable"))
									{
										// The index check keeps each sprite in the list only once.
										if (m_Touchable.indexOf(sprite) == -1)
										{
											m_Touchable.add(sprite);
											sprite.shape.Touchable = true;
										}
									} 
									else
										if (args[0].equals("disable"))
									{
										if (m_Touchable.indexOf(sprite) != -1) 
										{
											m_Touchable.remove(sprite);
											sprite.shape.Touchable = false;
										}
									} 
										else
											if (args[0].equals("mask"))
									{
										sprite.shape.Maskable = true;
									} 
										else
											if (args[0].equals("unmask"))
									{
										sprite.shape.Maskable = false;
									}
								}
							}
						}
				}
				// event kinds: 0 anim stop, 1 touch, 2 move, 3 texture anim stop, 4 blend stop
				if (token.TokenValue.equals("event_stop"))
				{
					if (selectSprites(args[0]))
					{
						for (int j = 0; j < m_SelectedSprites.size(); j++)
						{
							Sprite sprite = m_SelectedSprites.get(j);
							ScriptEvent event = new ScriptEvent(sprite, 0, m_Parent.Projector);
							if (args.length > 1)
								event.m_Data = args[1];
							// Events attach to the block that is running, so the wait_event that
							// polls them must run in that same block.
							m_CurrentBlock.m_Events.add(event);
						}
					}
				}
				if (token.TokenValue.equals("event_blend_stop"))
				{
					if (selectSprites(args[0]))
					{
						for (int j = 0; j < m_SelectedSprites.size(); j++)
						{
							Sprite sprite = m_SelectedSprites.get(j);
							ScriptEvent event = new ScriptEvent(sprite, 4, m_Parent.Projector);
							if (args.length > 1)
								event.m_Data = args[1];
							m_CurrentBlock.m_Events.add(event);
						}
					}
				}
				if (token.TokenValue.equals("event_timer"))
				{
					ScriptEvent event;
					if (args[0].contains("random("))
					{
						// For "random(100,500)", the 7 characters of "random(" and the closing
						// parenthesis are cut off, leaving "100,500", which is split at the comma
						// into 100 and 500.
						String arg = args[0].substring(7, args[0].length() -1);
						int coma = arg.indexOf(',');
						event = new ScriptEvent(Integer.parseInt(arg.substring(0, coma)), 
								Integer.parseInt(arg.substring(coma + 1)), 
								m_Parent.Projector);
					} else
						event = new ScriptEvent(Integer.parseInt(args[0]), 0, m_Parent.Projector);
					if (args.length > 1)
						event.m_Data = args[1];					
					m_CurrentBlock.m_Events.add(event);
				}
				if (token.TokenValue.equals("event_touch"))
				{
					if (selectSprites(args[0]))
					{
						for (int j = 0; j < m_SelectedSprites.size(); j++) 
						{
							Sprite sprite = m_SelectedSprites.get(j);
							ScriptEvent event = new ScriptEvent(sprite, 1, m_Parent.Projector);
							if (args.length > 1)
								event.m_Data = args[1];
							m_CurrentBlock.m_Events.add(event);
						}
					}
				}
				if (token.TokenValue.equals("event_move")) 
				{
					// Unlike the other sprite events, this one takes a single top-level sprite
					// name from the active scene, not a batch, a dotted path or "*".
					Sprite sprite = m_Parent.Projector.m_ActiveScene.findSprite(args[0]);
					if (sprite != null)
					{
						ScriptEvent event = new ScriptEvent(sprite, 2, m_Parent.Projector);
						if (args.length > 1)
							event.m_Data = args[1];
						m_CurrentBlock.m_Events.add(event);
					}
				}
				if (token.TokenValue.equals("event_state"))
				{
					ScriptEvent event = new ScriptEvent(this, m_Parent.Projector);
					// Every argument except the last is one condition, and the last argument is
					// the event's data. typeOfVar records each name as int (1), bool (0) or
					// unknown (-1).
					for (int i = 0; i < args.length - 1; i++)
					{
						// "<=" and ">=" must be tested before "=", "<" and ">", since
						// contains("=") or contains("<") also matches the two-character forms. For
						// "hp<=3" this pushes name "hp", SMALLER_EQUAL, value 3. "true" and
						// "false" become 1 and 0.
						if (args[i].contains("<=")) 
						{
							int indx = args[i].indexOf("<=");
							String arg = args[i].substring(0, indx);
							String arg1 = args[i].substring(indx + 2);
							int value =
									arg1.equals("true") ? 1 : (
											arg1.equals("false") ? 0 : Integer.parseInt(arg1));
							
							event.pushState(typeOfVar(arg), arg, OpType.SMALLER_EQUAL, value);
						} else
							if (args[i].contains(">=")) 
							{
								int indx = args[i].indexOf(">=");
								String arg = args[i].substring(0, indx);
								String arg1 = args[i].substring(indx + 2);
								int value =
										arg1.equals("true") ? 1 : (
												arg1.equals("false") ? 0 : Integer.parseInt(arg1));
								
								event.pushState(typeOfVar(arg), arg, OpType.GREATER_EQUAL, value);
							} else 
								if (args[i].contains("=")) 
								{
									int indx = args[i].indexOf("=");
									String arg = args[i].substring(0, indx);
									String arg1 = args[i].substring(indx + 1);
									int value =
											arg1.equals("true") ? 1 : (
													arg1.equals("false") ? 0 : Integer.parseInt(arg1));
									
									event.pushState(typeOfVar(arg), arg, OpType.EQUAL, value);
								} else 
									if (args[i].contains("<")) 
									{
										int indx = args[i].indexOf("<");
										String arg = args[i].substring(0, indx);
										String arg1 = args[i].substring(indx + 1);
										int value =
												arg1.equals("true") ? 1 : (
														arg1.equals("false") ? 0 : Integer.parseInt(arg1));
										
										event.pushState(typeOfVar(arg), arg, OpType.SMALLER, value);
									} else 
										if (args[i].contains(">")) 
										{
											int indx = args[i].indexOf(">");
											String arg = args[i].substring(0, indx);
											String arg1 = args[i].substring(indx + 1);
											int value =
													arg1.equals("true") ? 1 : (
															arg1.equals("false") ? 0 : Integer.parseInt(arg1));
											
											event.pushState(typeOfVar(arg), arg, OpType.GREATER, value);
										}
					}
					event.m_Data = args[args.length - 1];
					m_CurrentBlock.m_Events.add(event);
				}
				if (token.TokenValue.equals("event_tex_anim_stop"))
				{
					if (selectSprites(args[0]))
					{
						for (int j = 0; j < m_SelectedSprites.size(); j++) 
						{
							Sprite sprite = m_SelectedSprites.get(j);
							ScriptEvent event = new ScriptEvent(sprite, 3, m_Parent.Projector);
							if (args.length > 1)
								event.m_Data = args[1];
							m_CurrentBlock.m_Events.add(event);
						}
					}
				}
				if (token.TokenValue.equals("event_sound_stop"))
				{
					// The event watches only the first sound with a matching name; if no sound
					// matches, nothing is registered.
					for (int i = 0; i < m_Parent.Projector.m_SoundManager.m_Sounds.size(); i++) 
					{
						Sound sound = m_Parent.Projector.m_SoundManager.m_Sounds.get(i);
						if (sound.Name.equals(args[0])) 
						{
							ScriptEvent event = new ScriptEvent(sound, m_Parent.Projector);
							if (args.length > 1)
								event.m_Data = args[1];
							m_CurrentBlock.m_Events.add(event);
							break;
						}
					}
				}
				// Polls this block's events in order. An event whose data is "stop_wait" discards
				// every event and lets the block continue. An event whose data names an existing
				// block enters it. While events remain, the token is stepped back and loop returns
				// false, so the wait repeats on the next call.
				if (token.TokenValue.equals("wait_event"))
				{
					for (int i = 0; i < m_CurrentBlock.m_Events.size(); i++)
					{
						ScriptEvent event = m_CurrentBlock.m_Events.get(i);
						if (event.isFired(m_Touched))
						{
							if (event.m_Data.equals("stop_wait"))
							{
								m_CurrentBlock.m_Events.clear();
								break;
							}
							if (!event.m_Data.equals(""))
							{
								TokenBlock block = getBlock(event.m_Data);
								if (block != null) 
								{
									// Stepping back first means that when the entered block exits,
									// this wait_event runs again with its events still registered.
									// Returning here skips the clearing of m_Touched at the end of
									// loop.
									m_CurrentBlock.stepBack();
									enterBlock(block);
									return res;
								}
							}
						} 
					}
					if (m_CurrentBlock.m_Events.size() > 0) 
					{
						m_CurrentBlock.stepBack();
						res = false;
					} 
				}
			}
		} else 
		if (m_CurrentBlock != m_Main)
			exitBlock();
		else 
		   res = false;
		// Touches are consumed once per call, so an event sees only touches made since the
		// previous loop call.
		m_Touched.clear();
		return res;
	}
	
	/**
	 * Searches the current context's blocks, not necessarily this script's.
	 */
	TokenBlock getBlock(String name)
	{
		for (int i = 0; i < m_CurrentContext.m_Blocks.size(); i++)
			if (m_CurrentContext.m_Blocks.get(i).Name.equals(name))
				return m_CurrentContext.m_Blocks.get(i);
		return null;
	}
	
	/**
	 * Adds the variable to the current context only when the name is not already there, so a
	 * repeated reserve keeps the earlier value.
	 */
	void addIntVar(String name, int value)
	{
		if (m_CurrentContext.indexOfIntVar(name) <= -1)
		{
			IntVar var = new IntVar();
			var.Name = name;
			var.Value = value;
			m_CurrentContext.m_IntVars.add(var);
		}
	}

	void addBoolVar(String name, boolean value)
	{
		if (m_CurrentContext.indexOfBoolVar(name) <= -1)
		{
			BoolVar var = new BoolVar();
			var.Name = name;
			var.Value = value;
			m_CurrentContext.m_BoolVars.add(var);
		}
	}
	
	/**
	 * A global int held by the manager takes priority over a local int of the same name. A name
	 * found in neither place is ignored.
	 */
	void setIntVar(String name, int value)
	{
		int indx = m_Parent.indexOfInt(name);
		if(indx > -1)
			m_Parent.setInt(name, value);
		else
		{
			indx = m_CurrentContext.indexOfIntVar(name);
			if(indx > -1)
				m_CurrentContext.m_IntVars.get(indx).Value = value;
		}
	}

	void setBoolVar(String name, boolean value)
	{
		int indx = m_CurrentContext.indexOfBoolVar(name);
		if (indx > -1)
			m_CurrentContext.m_BoolVars.get(indx).Value = value;
	}
	
	/**
	 * Looks in the same order as setIntVar. If the name is not a variable, it is parsed as a
	 * decimal literal, so "7" yields 7 and an unknown non-numeric name throws
	 * NumberFormatException.
	 */
	int getIntVar(String name)
	{
		int indx = m_Parent.indexOfInt(name);
		if (indx > -1)
			return(m_Parent.getInt(name));
		else
		{
			indx = m_CurrentContext.indexOfIntVar(name);
			return (indx > -1) ? m_CurrentContext.m_IntVars.get(indx).Value : Integer.parseInt(name);
		}
	}
	
	/**
	 * Bools are local only. An unknown name reads as false, so "branch is" with a misspelt name
	 * takes the else target.
	 */
	boolean getBoolVar(String name)
	{
		int indx = m_CurrentContext.indexOfBoolVar(name);
		return (indx > -1) ? m_CurrentContext.m_BoolVars.get(indx).Value : false;
	}
	
	/**
	 * Callers reach this through m_CurrentContext, so it reads that script's own current context,
	 * which prepare and setup set to the script itself.
	 */
	int indexOfIntVar(String name)
	{
		for (int i = 0; i < m_CurrentContext.m_IntVars.size(); i++)
			if (m_CurrentContext.m_IntVars.get(i).Name.equals(name))
				return i;
		return -1;	
	}
	
	int indexOfBoolVar(String name)
	{
		for (int i = 0; i < m_CurrentContext.m_BoolVars.size(); i++)
			if (m_CurrentContext.m_BoolVars.get(i).Name.equals(name))
				return i;
		return -1;	
	}
	
	/**
	 * Returns 1 for a global or local int, 0 for a local bool and -1 otherwise; a name that is
	 * both an int and a bool reports int.
	 */
	int typeOfVar(String name) 
	{
		if ((m_Parent.indexOfInt(name) != -1) || (m_CurrentContext.indexOfIntVar(name) != -1))
			return 1;
		if (m_CurrentContext.indexOfBoolVar(name) != -1)
			return 0;
		return -1;
	}

	/**
	 * Fills m_SelectedSprites from a query and returns true if it found at least one sprite. The
	 * query can be "*" (every top-level item of the active scene), a dotted path such as
	 * "car.wheel" resolved through findChild, a batch name, or a plain sprite name, which selects
	 * every top-level item with that name.
	 */
	boolean selectSprites(String query) 
	{
		m_SelectedSprites.clear();
		SpriteBatch batch = null;
		for (int i = 0; i < m_CurrentContext.m_SpriteBatchs.size(); i++)
			if (m_CurrentContext.m_SpriteBatchs.get(i).Name.equals(query))
			{
				batch = m_CurrentContext.m_SpriteBatchs.get(i);
				break;
			}
		// A dotted query is always treated as a path, even if a batch has that name.
		if (query.contains(".")) 
		{
			String[] arg = query.split("\\.");
			Sprite sprite = m_Parent.Projector.m_ActiveScene.findSprite(arg[0]);
			for (int j = 1; (sprite != null) && (j < arg.length); j++)
				sprite = sprite.findChild(arg[j]);
			if (sprite != null) 
				m_SelectedSprites.add(sprite);
		} 
		else 
		{
			for (int i = 0; i < m_Parent.Projector.m_ActiveScene.m_Items.size(); i++) 
			{
				if (query.equals("*"))
					m_SelectedSprites.add(m_Parent.Projector.m_ActiveScene.m_Items.get(i));
				else
				if (batch != null) 
				{
					// An item whose exact name is in the batch is selected whole. Otherwise,
					// dotted batch entries whose first segment names this item are followed to the
					// child they name.
					if (batch.indexOf(m_Parent.Projector.m_ActiveScene.m_Items.get(i).Name) >= 0)
						m_SelectedSprites.add(m_Parent.Projector.m_ActiveScene.m_Items.get(i));
					else
					{
						for (int j = 0; j < batch.Sprites.size(); j++)
						{
							if (batch.Sprites.get(j).contains(".")) 
							{
								String[] arg = batch.Sprites.get(j).split("\\.");
								if (arg[0].equals(m_Parent.Projector.m_ActiveScene.m_Items.get(i).Name)) 
								{
									Sprite sprite = m_Parent.Projector.m_ActiveScene.m_Items.get(i); 
									for (int k = 1; (sprite != null) && (k < arg.length); k++)
										sprite = sprite.findChild(arg[k]);
									if (sprite != null) 
										m_SelectedSprites.add(sprite);
								}
							}
						}							
					}
				} 
				else
				if (query.equals(m_Parent.Projector.m_ActiveScene.m_Items.get(i).Name))
					m_SelectedSprites.add(m_Parent.Projector.m_ActiveScene.m_Items.get(i));
			}
		}
		return m_SelectedSprites.size() > 0;
	}

	/**
	 * Returns the first point array with this name in the current context, or null.
	 */
	PointList getPointList(String name)
	{
		for (int i = 0; i < m_CurrentContext.m_PointListArray.size(); i++)
			if (m_CurrentContext.m_PointListArray.get(i).Name.equals(name))
				return m_CurrentContext.m_PointListArray.get(i);
		return null;
	}
	
	void enterBlock(TokenBlock block) 
	{
		enterBlock(block, null);
	}
	
	/**
	 * A null context keeps the current one, but it is still pushed so that exitBlock's paired pops
	 * stay aligned.
	 */
	void enterBlock(TokenBlock block, Script context)
	{
		m_BlockStack.push(m_CurrentBlock);
		m_ContextStack.push(m_CurrentContext);
		m_CurrentBlock = block;
		if (context != null)
			m_CurrentContext = context;
		// The entered block restarts from its first token every time it is entered.
		m_CurrentBlock.reset();
	}
	
	/**
	 * On empty stacks nothing changes, so an exit in the main block with nothing pushed has no
	 * effect.
	 */
	void exitBlock() 
	{
		if (m_BlockStack.size() > 0)
			m_CurrentBlock = m_BlockStack.pop();
		if (m_ContextStack.size() > 0)
			m_CurrentContext = m_ContextStack.pop();
	}
	
	/**
	 * Called from outside loop; only touchable sprites are recorded, and they wait in m_Touched
	 * for the next loop call.
	 */
	void touchEvent(Sprite sprite) 
	{
		if (m_Touchable.indexOf(sprite) > -1)
			m_Touched.add(sprite);
	}
	
	/**
	 * The stream order is: script name, sound count and names, main block, named-block count and
	 * blocks. The count fields are read with the buffer's current byte order. prepare runs at the
	 * end, so a loaded script is ready for setup.
	 */
	void load(ByteBuffer bb)
	{
		Name = Util.load_string(bb);
		int cnt = bb.getInt();
		for (int i = 0; i < cnt; i++)
			m_Sounds.add(Util.load_string(bb));
		m_Main.load(bb);
		cnt = bb.getInt();
		for (int i = 0; i < cnt; i++)
		{
			TokenBlock block = new TokenBlock();
			block.load(bb);
			m_Blocks.add(block);
		}
		prepare();
	}
	
	public static class IntVar
	{
		String Name;
		int Value;
	}
	
	static class BoolVar
	{
		String Name;
		boolean Value;
	}
	
	/**
	 * Named list of sprite names or dotted paths, filled by push between begin_batch and
	 * end_batch.
	 */
	static class SpriteBatch
	{
		String 				Name;
		Vector<String>	Sprites = new Vector<String>();
		
		int indexOf(String name)
		{
			for (int i = 0; i < Sprites.size(); i++)
				if (Sprites.get(i).equals(name))
					return i;
			return -1;
		}
	}
	
	/**
	 * Mark is 1 once get has handed the point out, and reset sets it back to 0.
	 */
	static class Point 
	{
		int X, Y, Mark;
		Point() 
		{
			X = Y = Mark = 0;
		}
	}
	
	static class PointList 
	{
		String 					Name;
		Vector<Point> 	Points;
		/**
		 * Number of points currently marked, so Points.size() - Excluded is the number still
		 * available.
		 */
		int 					Excluded;
		
		PointList() 
		{
			Points = new Vector<Point>();
			Excluded = 0;
		}

		void reset()
		{
			for (int i = 0; i < Points.size(); i++)
				Points.get(i).Mark = 0;
			Excluded = 0;
		}

		void add(int x, int y) 
		{
			Point pt = new Point();
			pt.X = x;
			pt.Y = y;
			Points.add(pt);
		}

		// picks a random point not yet marked and marks it
		Point get() 
		{
			// The index is a random value in 0..remaining. For 3 remaining points, rounding
			// Math.random() * 3 gives 0, 1, 2 or 3.
			int indx = Math.round((float)(Math.random() * (Points.size() - Excluded)));
			// A rounded value equal to the remaining count is pulled back to the last unmarked
			// point, so the last point is drawn about twice as often as the others.
			if (indx ==  Points.size() - Excluded) indx--;
			// Counts down through the unmarked points only, skipping marked ones, until indx
			// reaches 0.
			for (int i = 0; i < Points.size(); i++) 
			{
				if (Points.get(i).Mark == 0)
					if (indx == 0) 
					{
						Points.get(i).Mark = 1;
						Excluded++;
						return Points.get(i);
					} 
					else indx--;
			}
			// Reached when every point is marked, until reset or reset_array clears the marks.
			return null;
		}
	}
}
