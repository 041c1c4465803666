/*
 * Plays up to four media files into OpenGL external (OES) textures so that a GL renderer can draw
 * their video frames. Each slot index ties together a MediaPlayer, a SurfaceTexture built on that
 * slot's texture name, the media path used as its lookup key, and prepared and pending-play flags.
 * The constructor creates the texture names, and GL calls act on the context current on the
 * calling thread. attachVideo fills a free slot and starts asynchronous preparation, and
 * onPrepared starts playback if playVideo came first. updateSurfTexImage latches the newest frame
 * once per render. cleanALL releases every slot.
 */
package ti.dfusionmobile.mediaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.render.tiSurfaceView;

public class tiMediaPlayerHandler implements MediaPlayer.OnPreparedListener
{
    private static final String LOGTAG                          = tiMediaPlayerHandler.class.getName();
    /**
     * Size of every per-slot array; a slot index is valid only in the range 0 to 3.
     */
    private static final int NUM_MEDIA_MAX                      = 4;

    private MediaPlayer[] _mp                                   = null;
    /**
     * Holds SurfaceTexture instances, typed as Object because they are created and released
     * through reflection.
     */
    private Object[] _sft                                       = null;
    /**
     * Static, so one array is shared by all instances: constructing another handler replaces it,
     * and cleanALL on any instance nulls it for all of them.
     */
    static int[] _textures                                      = null;
    private String[] _mediaNames                                = null;
    /**
     * Set only by onPrepared; play, seek, pause and loop refuse to act on a slot until it is true.
     */
    private boolean[] _prepared                                 = null;
    /**
     * Records a playVideo request made before preparation finished, so that onPrepared can start
     * the player then.
     */
    private boolean[] _toPlay                                   = null;
    /**
     * Written by the frame-available listener of whichever SurfaceTexture last produced a frame;
     * updateSurfTexImage reads it to choose the slot to update.
     */
    private Object _currSftUpdated                              = null;
    private tiSurfaceView _surfaceView;
    private Context _ctx;

    public tiMediaPlayerHandler(tiSurfaceView surfaceView, Context context)
    {
        _mp = new MediaPlayer[NUM_MEDIA_MAX];
        _sft = new Object[NUM_MEDIA_MAX];
        _textures = new int[NUM_MEDIA_MAX];
        _mediaNames = new String[NUM_MEDIA_MAX];
        _prepared = new boolean[NUM_MEDIA_MAX];
        _toPlay = new boolean[NUM_MEDIA_MAX];
        try
        {
            // The GLES20 calls are made through reflection, and any failure is only printed, so
            // the handler is still built with whatever texture names were generated.
            Class<?>[] paramsClass = { int.class, int[].class, int.class };
            final Class<?> glesClass = Class.forName("android.opengl.GLES20");

            final Method glGenTextures = glesClass.getMethod("glGenTextures", paramsClass);
            Object[] params = { NUM_MEDIA_MAX, _textures, 0 };
            // Fills _textures with NUM_MEDIA_MAX new texture names in a single call; slot i later
            // builds its SurfaceTexture on _textures[i].
            glGenTextures.invoke(null, params);
            Class<?>[] paramsClass2 = { int.class, int.class };
            final Method glBindTexture = glesClass.getMethod("glBindTexture", paramsClass2);

            for (int i = 0; i < NUM_MEDIA_MAX; ++i) {
              // Initialize the reminder of the media handler structure.
              _toPlay[i] = false;
              _prepared[i] = false;

              // Bind the OES texture
              params = new Object[] { GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textures[i] };
              // Binding each name to the external OES target fixes its type as an external texture
              // before a SurfaceTexture is attached to it.
              glBindTexture.invoke(null, params);
            }

            // Setup filtering and scroll mode
            Class<?>[] paramsClass3 = { int.class, int.class, float.class };
            final Method glTexParameter = glesClass.getMethod("glTexParameterf", paramsClass3);
            // Linear filtering and clamp-to-edge wrapping.
            Object[] params3 = { GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR };
            Object[] params4 = { GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR };
            glTexParameter.invoke(null, params3);
            glTexParameter.invoke(null, params4);
            Class<?>[] paramsClass4 = { int.class, int.class, int.class };
            final Method glTexParameteri = glesClass.getMethod("glTexParameteri", paramsClass4);
            Object[] params5 = { GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE };
            Object[] params6 = { GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE };
            glTexParameteri.invoke(null, params5);
            glTexParameteri.invoke(null, params6);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        // Kept even when the GL setup above failed.
        _surfaceView = surfaceView;
        _ctx = context;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Finds the slot by identity with the prepared player; the loop does not stop at the
        // match.
        for(int i = 0; i < NUM_MEDIA_MAX; i++)
        {
            if(mp == _mp[i])
            {
                _prepared[i] = true;
                // A playVideo call made while preparing only set _toPlay, so the deferred start
                // happens here.
                if(_toPlay[i])
                {
                    try
                    {
                        _mp[i].start();
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Update the video texture.
     */
    public void updateSurfTexImage()
    {
        // _currSftUpdated is the SurfaceTexture that received the latest frame. It defaults to
        // slot 0 when it is null or matches no slot.
        int idxVideo = 0;
        // Look for the video index concerned
        for(int i = 0; i < NUM_MEDIA_MAX && _currSftUpdated != null; i++)
        {
            // Identity comparison: a SurfaceTexture released by removeVideo or cleanALL no longer
            // matches any slot, so slot 0 is used.
            if(_sft[i] != null && _sft[i] == _currSftUpdated)
            {
                idxVideo = i;
                break;
            }
        }

        final MediaPlayer mediaPlayer = _mp[idxVideo];
        if (mediaPlayer != null)
        {
            // Only a playing player has its texture updated; a paused or stopped video keeps
            // showing the last frame it latched.
            if (mediaPlayer.isPlaying())
            {
                // update the video surface only if the video is playing !
                try
                {
                    // Bind GL_TEXTURE_EXTERNAL_OES for the video
                    Class<?>[] paramsClass = { int.class, int.class };
                    final Class<?> glesClass = Class.forName("android.opengl.GLES20");

                    final Method glBindTexture = glesClass.getMethod("glBindTexture", paramsClass);
                    // The slot's own texture must be bound before updateTexImage, because the new
                    // frame is written into that texture.
                    Object[] paramsMethod = { GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textures[idxVideo] };
                    glBindTexture.invoke(null, paramsMethod);
                    final Class<?> surfaceClass = Class.forName("android.graphics.SurfaceTexture");
                    final Method updateTexImage = surfaceClass.getMethod("updateTexImage");
                    updateTexImage.invoke(_sft[idxVideo]);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Extracts the entry whose name equals filename from the archive at path name into the app
     * cache directory and returns the extracted path. Only the last path segment of the entry name
     * is kept, so the entry "media/clip.mp4" becomes cacheDir/clip.mp4. It returns an empty string
     * when no entry matches or an IOException occurs.
     */
    private String extractFileFromZip(final String name, final String filename)
    {
        String extractedFile = "";
        try
        {
            FileOutputStream streamFile = null;
            // Open the input file stream
            FileInputStream zipFileStream = new FileInputStream(name);
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(zipFileStream));
            final byte[] buffer = new byte[1024];

            ZipEntry entry = null;
            while ((entry = zipStream.getNextEntry()) != null)
            {
                final String entryName = entry.getName();
                // Looking for the concerned file
                if (filename.compareTo(entryName) == 0)
                {
                    String extractFolder = _ctx.getCacheDir() + "/";
                    extractedFile = entryName.substring(entryName.lastIndexOf("/") + 1, entryName.length());
                    extractedFile = extractFolder + extractedFile;
                    // Strips the file name again to get the cache folder, which is created when it
                    // is missing.
                    final String pathFile = extractedFile.substring(0, extractedFile.lastIndexOf("/"));

                    final File fileDestPath = new File(pathFile);
                    if (!fileDestPath.isDirectory())
                    {
                        fileDestPath.mkdirs();
                    }
                    // Open the output file stream
                    try
                    {
                        streamFile = new FileOutputStream(extractedFile);

                        // Extract the file from the archive.
                        int count = 0;
                        // The read returns -1 at the end of the current entry rather than the end
                        // of the archive, so only this entry's bytes are copied, in chunks of 1024
                        // bytes.
                        while ((count = zipStream.read(buffer)) != -1)
                        {
                            streamFile.write(buffer, 0, count);
                        }

                        streamFile.close();
                    }
                    catch (final FileNotFoundException e)
                    {
                        // A failure to create the output file is only logged, and the scan
                        // continues with the remaining entries.
                        Log.i(LOGTAG, e.getMessage(), e);
                    }
                    zipStream.closeEntry();
                }
            }
            zipStream.close();
            final File f = new File(extractedFile);
            // Runs after the scan, on whatever path the last match produced.
            tiCrossAPIInvoke.invoke_method__File_setExecutable_setReadable_setWritable(f, true, false);

        }
        catch (final IOException e)
        {
            extractedFile = "";
            e.printStackTrace();
        }
        return extractedFile;
    }

    /**
     * Get the video index related to this video/audio name.
     */
    private int getVidIdx(final String name)
    {
        // Returns the first slot whose stored path equals name exactly, or -1 when name is null,
        // when no slot matches, or when cleanALL has nulled the arrays. Attaching the same path
        // twice therefore makes the later slot unreachable by name.
        int idxVideo = -1;
        if(name != null && _mediaNames != null && _mp != null && _sft != null && _textures != null)
        {
            for(int i=0; i < NUM_MEDIA_MAX; i++)
            {
                if(_mediaNames[i] != null && idxVideo == -1)
                {
                    if (_mediaNames[i].compareTo(name) == 0)
                    {
                        // The video is already loaded
                        idxVideo=i;
                    }
                }
            }
        }
        return idxVideo;
    }

    /**
     * Initialize a new media to play.
     */
    public void attachVideo(final String path)
    {
        if(path == null)
        {
            Log.i(LOGTAG, "Try to initialize a media to play will a null path....");
        }
        else
        {
            int index = 0;
            // The first slot with no MediaPlayer is taken; a slot becomes free again only through
            // removeVideo or cleanALL.
            while(index < NUM_MEDIA_MAX && _mp[index] != null)
            {
                // Look for an unused MediaPlayer
                index++;
            }
            if(index == NUM_MEDIA_MAX)
            {
                Log.i(LOGTAG, "No free media player for: " + path);
                return;
            }

            try
            {
                final Class<?> surfaceClass = Class.forName("android.graphics.SurfaceTexture");
                Constructor<?> constr = surfaceClass.getConstructor(int.class);
                // The SurfaceTexture is built on the slot's own texture name, so the decoded
                // frames land in _textures[index].
                _sft[index] = constr.newInstance(_textures[index]);
                // Each new frame marks its SurfaceTexture as the one updateSurfTexImage updates.
                ((SurfaceTexture) _sft[index]).setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
                {
                    public void onFrameAvailable(SurfaceTexture surfaceTexture)
                    {
                        _currSftUpdated = surfaceTexture;
                    }
                });

                final Class<?> androidSurfaceClass = Class.forName("android.view.Surface");
                constr = androidSurfaceClass.getConstructor(surfaceClass);
                // The Surface wraps the SurfaceTexture so that MediaPlayer can render into it.
                final Surface androidSurface = (Surface)constr.newInstance(_sft[index]);

                _mp[index] = new MediaPlayer();
                _mp[index].setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The handler itself receives the prepared callback, which onPrepared maps back to
                // this slot.
                _mp[index].setOnPreparedListener(this);


                Class<?>[] paramsClass = { Surface.class };
                final Class<?> mediaClass = Class.forName("android.media.MediaPlayer");
                final Method setSurface = mediaClass.getMethod("setSurface", paramsClass);
                Object[] paramsMethod = { androidSurface };
                setSurface.invoke(_mp[index], paramsMethod);
                final Method release = androidSurfaceClass.getMethod("release");
                Object[] paramsMethod2 = {  };
                // The local Surface handle is released once it has been passed to the player.
                release.invoke(androidSurface, paramsMethod2);


            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }

            // The path is stored even when setup threw above, so the slot can be found by name
            // even if its player is missing.
            _mediaNames[index] = path;

            if(_mp[index] != null)
            {
                Log.i(LOGTAG, "Media source to launch: " + path);
                try
                {
                    boolean zipMedia = path.contains(".zip");
                    // Extract only when exactly one of the archive extensions is present
                    zipMedia = zipMedia ^ path.contains(".apk");
                    String filenameToExtract = path;
                    if (zipMedia)
                    {
                        String ext = path.contains(".zip") ? ".zip" : ".apk";
                        // For "/sdcard/a.zip/media/clip.mp4", ".zip" is found at index 9, so
                        // zipName is the first 13 characters, "/sdcard/a.zip". fileName starts 5
                        // characters after the extension, which skips the separator, giving
                        // "media/clip.mp4".
                        String zipName = path.substring(0, path.indexOf(ext) + 4);
                        final String fileName = path.substring(path.indexOf(ext) + 5, path.length());
                        filenameToExtract = extractFileFromZip(zipName, fileName);
                        Log.i(LOGTAG, "Path to the effective loade media: " + filenameToExtract);
                    }

                    // When extraction fails, the returned empty string is used as the data source.
                    _mp[index].setDataSource(filenameToExtract);
                }
                catch (final IOException e)
                {
                    // Only an IOException is caught here, and prepareAsync below is still
                    // attempted.
                    Log.i(LOGTAG, e.getMessage(), e);
                }

                try
                {
                    // Preparation is asynchronous; onPrepared marks the slot ready later.
                    _mp[index].prepareAsync();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Play a video in the media player.
     */
    public void playVideo(String name)
    {
        final int idxVideo = getVidIdx(name);
        if(idxVideo == -1)
        {
            Log.i(LOGTAG, "Failed to retrieve media : " + name + " in the list of loaded medium");
        }
        else
        {
            if(!_prepared[idxVideo])
            {
                // The start is deferred rather than dropped; onPrepared performs it.
                _toPlay[idxVideo] = true;
                Log.i(LOGTAG, "Video is not prepared yet : " + name);
            }
            else
            {
                if (_mp[idxVideo] != null)
                {
                    try
                    {
                        // Starting only a player that is not already playing makes repeated calls
                        // harmless.
                        if(!_mp[idxVideo].isPlaying())
                        {
                            _mp[idxVideo].start();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets the current offset.
     */
    public void offsetVideo(String name, int offset)
    {
        final int idxVideo = getVidIdx(name);
        // Unlike playVideo, an early seek is not remembered; it is logged and discarded.
        if(idxVideo != -1 && !_prepared[idxVideo])
        {
            Log.i(LOGTAG, "Video is not prepared yet : " + name);
        }
        else
        {
            if(idxVideo == -1)
            {
                Log.i(LOGTAG, "Failed to retrieve media : " + name + " in the list of loaded medium");
            }
            else
            {
                if (_mp[idxVideo] != null)
                {
                    try
                    {
                        // MediaPlayer.seekTo takes the position in milliseconds.
                        _mp[idxVideo].seekTo(offset);
                    }
                    catch (NumberFormatException e)
                    {
                        System.out.println("Could not parse " + e);
                    }
                }
            }
        }
    }

    /**
     * Pause a video.
     * @param name  the name of the video
     */
    public void pauseVideo(String name)
    {
        final int idxVideo = getVidIdx(name);
        // An early pause is logged and discarded, not queued.
        if(idxVideo != -1 && !_prepared[idxVideo])
        {
            Log.i(LOGTAG, "Video is not prepared yet : " + name);
        }
        else
        {
            if(idxVideo == -1)
            {
                Log.i(LOGTAG, "Failed to retrieve media : " + name + " in the list of loaded medium");
            }
            else
            {
                if (_mp[idxVideo] != null)
                {
                    try
                    {
                        if(_mp[idxVideo].isPlaying())
                        {
                            _mp[idxVideo].pause();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Define if a video is looping or not.
     * @param name  the name of the video
     */
    public void loopVideo(String name, boolean isLooping)
    {
        final int idxVideo = getVidIdx(name);
        // An early looping change is logged and discarded, not queued.
        if(idxVideo != -1 && !_prepared[idxVideo])
        {
            Log.i(LOGTAG, "Video is not prepared yet : " + name);
        }
        else
        {
            if(idxVideo == -1)
            {
                Log.i(LOGTAG, "Failed to retrieve media : " + name + " in the list of loaded medium");
            }
            else
            {
                final MediaPlayer tempMP = _mp[idxVideo];
                if (tempMP != null)
                {
                    // setLooping is called only when the requested mode differs from the current
                    // one.
                    if(tempMP.isLooping() != isLooping)
                    {
                        tempMP.setLooping(isLooping);
                    }
                }
            }
        }
    }

    /**
     * Clean all the media associated with this name.
     */
    public void removeVideo(final String name)
    {
        final int idxVideo = getVidIdx(name);

        if(idxVideo != -1 && !_prepared[idxVideo])
        {
            Log.i(LOGTAG, "Video is not prepared yet : " + name);
        }
        // A video still preparing, or whose source failed to load, is removed all the same.
        if(idxVideo == -1)
        {
            Log.i(LOGTAG, "Failed to retrieve media : " + name + " in the list of loaded medium");
        }
        else
        {
            // The flags are cleared first so that a late onPrepared for this slot cannot start
            // anything.
            _prepared[idxVideo] = false;
            _toPlay[idxVideo] = false;
            if (_mp[idxVideo] != null)
            {
                try
                {
                    // stop is called only on a playing player; release below frees it in any
                    // state.
                    if(_mp[idxVideo].isPlaying())
                    {
                        _mp[idxVideo].stop();
                    }
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                _mp[idxVideo].release();
                // A null player marks the slot as free for the next attachVideo; its texture name
                // stays in _textures and is reused.
                _mp[idxVideo] = null;
                try
                {
                    final Class<?> surfaceClass = Class.forName("android.graphics.SurfaceTexture");
                    final Method release = surfaceClass.getMethod("release");
                    Object[] paramsMethod = { };
                    release.invoke(_sft[idxVideo], paramsMethod);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
                // A SurfaceTexture still held in _currSftUpdated no longer matches, so
                // updateSurfTexImage falls back to slot 0.
                _sft[idxVideo] = null;
                _mediaNames[idxVideo] = null;
            }
        }
    }

    /**
     * Clean all the media.
     */
    public void cleanALL()
    {
        // Releases each slot's player and SurfaceTexture in the same order as removeVideo.
        for (int i = 0; i < NUM_MEDIA_MAX; ++i)
        {
            _prepared[i] = false;
            _toPlay[i] = false;

            if (_mp[i] != null)
            {
                try
                {
                    if (_mp[i].isPlaying())
                    {
                        _mp[i].stop();
                    }
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                // The slot's texture entry is zeroed.
                _textures[i] = 0;
                _mp[i].release();
              _mp[i] = null;
                try
                {
                    final Class<?> surfaceClass = Class.forName("android.graphics.SurfaceTexture");
                    final Method release = surfaceClass.getMethod("release");
                    Object[] paramsMethod = {  };
                    release.invoke(_sft[i], paramsMethod);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
              _sft[i] = null;
              _mediaNames[i] = null;
            }
        }

        // After this, getVidIdx returns -1, so play, seek, pause, loop and remove only log a
        // lookup failure. attachVideo and updateSurfTexImage index these arrays without a null
        // check, so they must not be called afterwards. Because _textures is static, other handler
        // instances lose their texture array too.
        _textures = null;
        _sft = null;
        _mp = null;
        _mediaNames = null;
    }
}
