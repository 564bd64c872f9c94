[playlist]
NumberOfEntries=2
File1=http://s238920.radiomivorio.com:8000/talk
Title1=Talk channel
Length1=-1
File2=http://media.radiomivorio.com/238920/evening-show.ogg
Title2=Evening show
Length2=120
Version=2
