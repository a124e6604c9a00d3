[playlist]
NumberOfEntries=1
File1=http://localhost:8000/
Title1=Local live stream
Length1=-1
Version=2
