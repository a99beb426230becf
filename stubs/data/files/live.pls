# Stand-in .pls playlist of the radio stream hosts, which can't be had here: points at an endless stream.
# Only the FileN= line: the app's reader (RadioChannelPlayerService) takes other lines such as [playlist] as file names.
File1=http://media.radio-stand-in.example/stream/playlist-live.mp3
