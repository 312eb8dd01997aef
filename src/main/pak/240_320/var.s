004 menuIndex,0
004 placeIndex,0
004 sms,0
004 sendtimes,0
004 select1_ID,0
004 Interlude,0
004 type,0
