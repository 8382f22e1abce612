/**
 * Descriptor for a single unit kind: stats, costs, sprite choice and
 * computed metrics. All unit types live in {@link MapData#unitTypes}.
 */
public class UnitType
{
  // [ {public} ]

  public short typeId;
  public java.lang.String description;
  public byte category;
  public byte tier;

  public short goldCost;
  public short foodCost;
  public short woodCost;
  public short stoneCost;

  public short buildTime;
  public short repairTime;
  public short minRange;
  public short maxRange;
  public boolean mounted;

  public short attack;
  public short defense;
  public short crushDamage;
  public byte bonusLevel;
  public boolean flying;

  public byte armor;
  public byte ammo;
  public byte moveType;
  public byte targetType;
  public byte attackRange;

  /**
   * Starts at -1 rather than 0 until a loader assigns it.
   */
  public byte group = -1;
  public byte upkeep;
  public byte size;
  public boolean walkable;
  /**
   * Also defaults to -1.
   */
  public short requirement = -1;
  public boolean hidden;
  public boolean capturable;
  public boolean blessable;
  public short level;
  public int points;
  // cached maxima over all unit types
  private static short maxGold,maxAttack,maxDefense;

  /**
   * Per-type entries that computePower averages and maxDefenseValue scans.
   */
  public short[] values;

  // [ construction ] 

  public UnitType()
  {
  } // end of default constructor

  // [ queries ]
  
  public static UnitType findById(final short searchId)
  {
    // Linear search by typeId; -1 means no unit type has that id.
    final byte where = UnitType.indexOf(searchId);
    if(where == -1)
    return null;
    
    return MapData.unitTypes[where];
  } // end of findById

  public static UnitType byIndex(final byte index)
  {
    // The bound is a fixed 24 slots, not MapData.unitTypes.length.
    if(index < 0 || index >= 24 ) {
        return null;
    }
        
    return MapData.unitTypes[index];
  } // end of byIndex

  public static byte indexOf(final short id)
  {
    byte re = -1;
    for(byte i = 0; i < MapData.unitTypes.length; i ++)
    {
      // The first matching slot wins, so a duplicate typeId later in the array is never returned.
      if(MapData.unitTypes[i].typeId == id)
      {
        re = i;
        break;
      }
    } // end of for
    
    return re;
  } // end of indexOf

  public static short minBuildTime()
  {
    // With an empty unitTypes array the starting value 32000 is returned unchanged.
    short re = 32000;
    
    for(byte i = 0; i < MapData.unitTypes.length; i ++)
    {
      if(MapData.unitTypes[i].buildTime < re)
        re = MapData.unitTypes[i].buildTime;
    }
    
    return re;
  } // end of minBuildTime
  
  public int computePower() {
      int c = 0, m = 0;
      /* average of the values array */
      for(int i = 0; i < values.length; i++){
          m += values[i];
          c++;
      }
      
      if(c > 0){
  		m /= c;
      }
      
      // Example: not mounted, m = 5, minRange 1, bonusLevel 0, attack 4, maxRange 1 gives
      // 10*5*12*10*4*1*1/1000 = 24, added to goldCost.
      int _c = (mounted ? 13 : 10) * m * (minRange==1 ? 12 : 10) * (10 + bonusLevel)
              * attack * maxRange * (maxRange - minRange + 1) / 1000;
      m = goldCost + _c;
      
      return m;
  }
  
  public static short maxGoldValue() {
      // The maximum is cached in a static shared by all types and rescanned only while it is still
      // zero or less, so later changes to goldCost are not seen.
      if(maxGold <= 0){
          for(int i = 0; i < MapData.unitTypes.length; i++){
              UnitType u = MapData.unitTypes[i];
              if(u.goldCost > maxGold)
                  maxGold = u.goldCost;
          }
      }
      return maxGold;
  }
  
  public static short maxAttackValue() {
      // Same lazy caching as maxGoldValue, over attack.
      if(maxAttack <= 0){
          for(int i = 0; i < MapData.unitTypes.length; i++){
              UnitType u = MapData.unitTypes[i];
              if(u.attack > maxAttack)
                  maxAttack = u.attack;
          }
      }
      return maxAttack;
  }
  
  /**
   * Largest single entry found in the {@link #values} arrays of all
   * unit types.
   */
  public static short maxDefenseValue() 
  {
	      if(maxDefense <= 0)
	      {
	          for(int i = 0; i < MapData.unitTypes.length; i++)
	          {
	              UnitType u = MapData.unitTypes[i];
	              final short[] _val = u.values; 
	              
	              // Types whose values array is null are skipped rather than counted.
	              if(_val != null)
	              {
	            	  for(int j = 0; j < _val.length; j ++)
	            	  {
	                      if(_val[j] > maxDefense)
	                          maxDefense = _val[j];
	            	      
	            	  } // end of for

	              }
	          
	          } // end of for

	      }

	      return maxDefense;
  } // end of maxDefenseValue
  
  public byte pickSprite()
  {
      // Each category compares this typeId against fixed unitTypes slots to choose a MapData
      // sprite constant; any other category returns -1.
      switch(category)
      {
      	case 1:
      	{
      	    // Slots 3 and 7 share one sprite; otherwise slot 4, then slot 2, are checked before
      	    // the category default.
      	    if(MapData.unitTypes[3].typeId != typeId && MapData.unitTypes[7].typeId != typeId)
      	    {
      	        if(MapData.unitTypes[4].typeId == typeId)
      	            return MapData.infantryType4Sprite;
      	        if(MapData.unitTypes[2].typeId == typeId)
      	            return MapData.slotEight;
      	        return MapData.slotSeven;
      	    }
      	    return MapData.infantryType3Sprite;
      	}// end of case 1
      	case 2:
      	{
      	     // Slot 11 is tested before 12 and 10; unmatched category-2 types use the same
      	     // constant as slot 2 in category 1.
      	     if(MapData.unitTypes[11].typeId == typeId)
      	     {
      	        return MapData.rankTwentyThree;
      	     }else if(MapData.unitTypes[12].typeId == typeId){
      	        return MapData.rankTwenty;
      	     }else if(MapData.unitTypes[10].typeId == typeId){
      	        return MapData.slotSixB;
      	     }else{
      	        return MapData.slotEight;
      	     }
      	}// end of case 2
      	case 3:
      	{
      	    // Slots 19 and 23 share one sprite.
      	    if(MapData.unitTypes[19].typeId == typeId || MapData.unitTypes[23].typeId == typeId)
      	    {
      	        return MapData.rankTwentyOne;
      	    }else if(MapData.unitTypes[20].typeId == typeId){
      	        return MapData.rankNineteen;
      	    }else if(MapData.unitTypes[18].typeId == typeId){
      	        return MapData.slotSeven;
      	    }else{
      	    	// Tier matters only here, for category-3 types outside slots 18 to 20 and 23.
      	    	if(tier == 3)
      	    		return MapData.rankTen;
      	        return MapData.slotSixB;
      	    }
      	}// end of case 3
      	default:
      		 break;
      } // end of switch.
      
      return -1;
  } // end of pickSprite

  public byte getIcon()
  {
      // Unlike pickSprite, the icon depends only on category, not on typeId.
      switch(category)
      {
      	case 1:
      	{
	      	return MapData.rankFifteen;
      	}
      	case 2:
		{
			return MapData.rankTwelve;
		}
      	case 3:
		{
			return MapData.rankThirteen;
		} 
      	default:
      		break;
      } // end of switch.
      
      return -1;
  } // end of getIcon

  // MapScreen's name for pickSprite (one-line alias).
  public byte attackSound() { return pickSprite(); }
} // end of class definition 'UnitType'.
