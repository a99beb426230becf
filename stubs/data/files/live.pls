# Stand-in .pls playlist of the radio stream hosts, which can't be had here: a standard playlist that points at an endless stream.
[playlist]
NumberOfEntries=1
File1=http://media.radio-stand-in.example/stream/playlist-live.mp3
Title1=Stand-in live
Length1=-1
Version=2
