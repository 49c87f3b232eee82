/*
 * Routes a channel or stream link to a player. PlayChannel reads the playlist item from the data
 * database, records it in history and passes a parental-control check. It then hands radio items
 * to StreamService and everything else to PlayVideo. PlayVideo picks a path from the shape of the
 * URL: udp addresses are rewritten to an HTTP proxy and sent back through PlayVideo, YouTube and
 * VK links get their own handlers, http links go through the player choice in the shared Settings,
 * and anything else is launched as an AceStream link. A failed external launch stops the channel
 * switcher that PlayVideo may have started.
 */
package com.seltelor.iptw;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seltelor.streammediaplayer.StreamService;

import java.util.ArrayList;

public class UtilsPlayer extends Application {

    /**
     * Added to every player intent. FLAG_ACTIVITY_NEW_TASK is what lets startActivity work with a
     * Context that is not an Activity, such as the application context.
     */
    public static final int PLAYER_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    /**
     * Воспроизведение выбранным в настройках плеером
     */
    private static void PlayByParam(Context ctx, String url, String title, boolean isVideo) {
        // VideoDefault selects the launch mode: 1 shows the system chooser, 2 launches directly
        // and 3 uses MX Player. Any other value matches no case, so nothing is started.
        Settings settings = LazyIPTVApplication.getInstance().GetSettings();
        // The fallback to 1 is written into the Settings object itself, not into a local copy, so
        // later code holding the same object also sees the chooser mode.
        if (settings.VideoDefault == 3) {
            /* MX Player не задан - переключаемся на выбор плеера */
            if (settings.MXPlayerPackage.equals("")) settings.VideoDefault = 1;
        }
        switch (settings.VideoDefault) {
            case 1:
                /* Выбор плеера через системный диалог */
                PlayVideoExternalPlayer(ctx, url, false, isVideo);
                break;
            case 2:
                /* Сразу выпрыгиваем стандартным плеером */
                PlayVideoExternalPlayer(ctx, url, true, isVideo);
                break;
            case 3:
                /* Запуск через MX Player */
                PlayVideoMXPlayer(ctx, url, title, isVideo);
                break;
        }
    }

    /* Воспроизведение канала */
    public static void PlayChannel(final Context ctx, final int SourcePlaylistItem, final Long id_playlist_item, final long id_udp) {
        // History is written before the lookup, so it is recorded even when the item is not found
        // or the password dialog is cancelled.
        DBHelperData dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();

        /* Добавляем в историю */
        dbHelperData.AddHistory(id_playlist_item);

        // Columns are read by position at indexes 0 to 6 below. For bookmarks,
        // column 2 holds the bookmark folder id instead of the playlist id.
        String sql = "SELECT pi.url, pi.name, pi." +
                ((SourcePlaylistItem == LazyIPTVConstants.SOURCE_BOOKMARKS) ? "id_bookmark_folder" : "id_playlist") +
                ",p.is_radio,pi.base_id_channel,pi.url_icon,pi.parentalcontrol " +
                "FROM playlist_items pi, playlists p " +
                "WHERE pi.id_playlist=p._id AND pi._id=" + id_playlist_item;//Получаем URL

        // The query joins through pi.id_playlist, so an item whose playlist row is missing returns
        // no row and ends in the not-found toast.
        Cursor cursor = dbHelperData.database.rawQuery(sql, null);

        /* Начинаем обработку */
        if (cursor.moveToFirst()) {
            final String url = cursor.getString(0);//Получаем ссылку
            final String name = cursor.getString(1);//Получаем заголовок
            // For bookmarks this is the folder id, otherwise the playlist id. It is passed on
            // unchanged so that the radio service and the channel switcher know which list the
            // item came from.
            final long id_playlist_or_folder = cursor.getLong(2);//Получаем id плейлиста или папки закладок
            // Both flags are stored as integers. Only the value 1 counts as true.
            final boolean isRadio = cursor.getInt(3) == 1;
            final String base_id_channel = cursor.getString(4);
            final String urlIcon = cursor.getString(5);
            final boolean parentalcontrol = cursor.getInt(6) == 1;

            // Playback is started only from onPasswordOk, so it waits for this check. onCancel
            // leaves playback unstarted.
            UtilsDialogs.DialogParentalControlCheckPassContent(ctx, parentalcontrol, new UtilsDialogs.OnCheckPasswordListener() {
                @Override
                public void onPasswordOk() {
                    if (isRadio) {
                        String radioIcon = "";
                        // An item with no icon of its own falls back to the channel logo looked up
                        // by its base channel id.
                        if (urlIcon.equals("")) {
                            radioIcon = LazyIPTVApplication.getInstance().GetDBHelperChannels().getChannelLogoByBaseID(base_id_channel);
                        } else {
                            radioIcon = urlIcon;
                        }
                        PlayRadio(ctx, SourcePlaylistItem, id_playlist_or_folder, name, url, radioIcon);
                    } else {
                        PlayVideo(ctx, SourcePlaylistItem, id_playlist_or_folder, url, name, id_udp, id_playlist_item);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            Utils.ShowToast(ctx.getResources().getString(R.string.channel_notfount), ctx);
        }

        // The cursor can close right after the dialog call because the listener only uses the
        // final copies read above.
        cursor.close();//Закрываем курсор
    }

    /* Воспроизведение радио станции */
    public static void PlayRadio(Context ctx, int SourcePlaylistItem, Long idPlaylistOrFolder, String title, String url, String bigIcon) {
        /* Стартуем поток */
        StreamService.initStream(ctx, SourcePlaylistItem, idPlaylistOrFolder, title, url, bigIcon);
    }

    public static void PlayVideo(Context ctx, int SourcePlaylistItem, long idPlaylistOrFolder, String url, String name, long id_udp, long id_playlist_item) {
        /* Определяем - попросили ли нас про запуск CH */
        boolean isCh = LazyIPTVApplication.getInstance().GetSettings().ChannelSwitcher && (idPlaylistOrFolder > -1);
        // The switcher starts only when the setting is on and a real list id (greater than -1) is
        // known.
        if (isCh) {
            /* Запускаем переключатель каналов */
            ChannelSwitcher.StartChannelSwitcher(SourcePlaylistItem, idPlaylistOrFolder, id_udp, id_playlist_item);
        }

        String url_trim = url.trim();
        /* Определение - с какого источника воспроизводим */
        if (url_trim.startsWith("udp://")) {
            SQLiteDatabase db_collect = LazyIPTVApplication.getInstance().GetDBHelperData().database;
            String sql = "SELECT ip,port FROM udp WHERE _id=" + id_udp;
            Cursor cursor = db_collect.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                String ip = cursor.getString(0);
                String port = cursor.getString(1);

                String url_udp = url_trim.replace("udp://", "").replace("@", "");
                String url_play = "http://" + ip + ":" + port + "/udp/" + url_udp;
                // The rewritten URL goes back through PlayVideo and now takes the http branch, so
                // it reaches PlayByParam with isVideo set to true.
                PlayVideo(ctx, SourcePlaylistItem, idPlaylistOrFolder, url_play, name, id_udp, id_playlist_item);
            } else {
                /* UDP сервер не задан - воспроизведение средствами ОС */
                PlayByParam(ctx, url_trim, name, false);
            }
            // The cursor is closed on both branches. The return keeps a udp link from falling
            // through to the host and prefix checks below.
            cursor.close();
            return;
        }

        // These are substring checks over the whole URL, so the text only has to appear somewhere
        // in it, not necessarily as the host.
        if (url_trim.contains("youtube.com") ||
            url_trim.contains("youtu.be")) {
            /* Воспроизведение с Youtube */
            PlayYoutube(ctx, url_trim);
            return;
        }

        if (url_trim.contains("vk.com") ||
            url_trim.contains("vkontakte.com")) {
            PlayVk(ctx, SourcePlaylistItem, idPlaylistOrFolder, url_trim);
            return;
        }

        // The "http" prefix also covers https links.
        if (url_trim.startsWith("http")) {
            /* Воспроизведение средствами ОС */
            PlayByParam(ctx, url_trim, name, true);
        } else {
            /* Скорее всего AceStream */
            if (!url_trim.contains(":")) url_trim = "acestream://" + url_trim;
            PlayVideoExternalPlayer(ctx, url_trim, true, false);
        }
    }

    /* Выпрыгнуть стандартным плеером */
    public static void PlayVideoExternalPlayer(Context ctx, String url, boolean directplay, boolean isVideo) {
        url = buildDefaultUdpProxy(url);
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (isVideo) {
                intent.setDataAndType(Uri.parse(url), "video/*");
            }
            intent.addFlags(PLAYER_FLAGS);
            if (directplay) {
                ctx.startActivity(intent);
            } else {
                // The chooser is a separate intent, so it needs the flags added again.
                final Intent ris = Intent.createChooser(intent, ctx.getResources().getString(R.string.utils_showwith));
                ris.addFlags(PLAYER_FLAGS);
                ctx.startActivity(ris);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Utils.ShowToast(ctx.getResources().getString(R.string.error_appnotfound), ctx);
            // Playback never started, so the channel switcher that PlayVideo may have launched is
            // stopped.
            ChannelSwitcher.StopChannelSwitcher();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.ShowToast(ctx.getResources().getString(R.string.error_stream), ctx);
            ChannelSwitcher.StopChannelSwitcher();
        }
    }

    /* Воспроизведение через MXPlayer */
    private static void PlayVideoMXPlayer(Context ctx, String url, String title, boolean isVideo) {

        // The package name comes from settings. setPackage below limits resolution to that app, so
        // if it is not installed the launch throws ActivityNotFoundException.
        Settings settings = LazyIPTVApplication.getInstance().GetSettings();

        try {
            /* Next, start playback activity with all the requested videos */
            final Uri[] videos = new Uri[1];
            videos[0] = Uri.parse(url);

            final String[] names = new String[1];
            names[0] = title;

            Intent intent;

            if (isVideo) {
                intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(videos[0], "video/*");
            } else {
                intent = new Intent(android.content.Intent.ACTION_VIEW, videos[0]);
            }
            /* Set the package name. It tells MX Player to play the intent. */
            intent.setPackage(settings.MXPlayerPackage);

            // The video and name arrays each hold one entry, and index 0 of one pairs with index 0
            // of the other.
            intent.putExtra("video_list", videos);
            intent.putExtra("video_list.name", names);

            intent.addFlags(PLAYER_FLAGS);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Utils.ShowToast(ctx.getResources().getString(R.string.error_appnotfound), ctx);
            // Two toasts are shown: the localized message first, then one carrying the exception
            // text.
            Utils.ShowToast("PlayVideoMXPlayer:ActivityNotFoundException: " + e.getMessage(), ctx);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.ShowToast(ctx.getResources().getString(R.string.error_stream), ctx);
            Utils.ShowToast("PlayVideoMXPlayer:Exception: " + e.getMessage(), ctx);
        }
    }

    /* Воспроизведение видео с вконтакта */
    private static void PlayVk(final Context ctx, final int SourcePlaylistItem, final long idPlaylistOrFolder, final String url) {
        // titles and urls are filled in parallel on the background thread, so index i of one
        // matches index i of the other. The adapter gets only the titles, which makes a list
        // position a valid index into urls.
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> urls = new ArrayList<String>();

        /* Открываем сообщение с предупреждением */
        final AlertDialog ad = new AlertDialog.Builder(ctx, LazyIPTVConstants.popup_theme[LazyIPTVApplication.getInstance().GetSettings().Theme]).create();

        final ArrayAdapter<String> adapterList = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1);
        ListView lv = new ListView(ctx);
        /* Таск для вытаскивания данных */
        final AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    /* Получаем полный идентификатор видеоролика */
                    String id_video = Utils.substringAfterLast(strings[0], '/');
                    /* Получаем HTML код видеоролика с вконтакта */
                    String html = Utils.GetHTML("http://m.vk.com/" + id_video, "");
                    /* Вытаскиваем ссылку из тега <source src="..."> */
                    String patternPath = "<source src=\"";
                    String patternEndPath = "\"";
                    String url = Utils.substringPart(html, patternPath, patternEndPath);

                    /* Разные качества воспроизведения по возрастанию */
                    final String[] quality = new String[]{
                            "240", "360", "480", "720", "1080"
                    };
                    final String[] qualityTitle = new String[]{
                            "240p, LD", "360p, SD", "480p, SD", "720p, HD", "1080p, FullHD"
                    };
                    // The first quality whose "NNN.mp4" appears in the link is swapped for a
                    // placeholder. Example: "clip.480.mp4" becomes "clip.[X].mp4". If no quality
                    // matches, the link has no [X], and the loop below tests the same link for
                    // every quality.
                    for (int i = 0; i < quality.length; i++) {
                        String pattern = quality[i] + ".mp4";
                        if (url.contains(pattern)) {
                            url = url.replace(pattern, "[X].mp4");
                            break;
                        }
                    }
                    /* Пробегаем по возможным значениям и проверяем - существу ли такой URL */
                    for (int i = 0; i < quality.length; i++) {
                        String s1 = url.replace("[X]", quality[i]);
                        /* Если был отменен */
                        if (isCancelled()) break;
                        if (Utils.existsURl(s1)) {
                            titles.add(qualityTitle[i]);
                            urls.add(s1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    if (ad != null) {
                        adapterList.addAll(titles);
                        // An empty adapter after a successful run means no quality link answered.
                        if (adapterList.getCount() == 0) {
                            ad.setMessage(ctx.getResources().getString(R.string.error_videonotfound));
                        } else {
                            ad.setMessage(ctx.getResources().getString(R.string.select_quality));
                        }
                    }
                } else {
                    ad.setMessage(ctx.getResources().getString(R.string.error_processconnect));
                }
            }
        };
        ad.setTitle(R.string.play_vkvideo);
        ad.setMessage(ctx.getResources().getString(R.string.processed));

        /* Нажата кнопка отмены в диалоговом окне */
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the background work. Under AsyncTask rules onPostExecute
                // is then not called, so the dialog message is not changed after dismissal.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
                dialog.dismiss();
            }
        });

        /* Нажатие по элементу списка */
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String purl = urls.get(position);
                // The chosen link is used as both the URL and the name. With udp and item ids of
                // -1 it goes back through PlayVideo as a direct link.
                PlayVideo(ctx, SourcePlaylistItem, idPlaylistOrFolder, purl, purl, -1, -1);
                ad.dismiss();
            }
        });
        lv.setAdapter(adapterList);
        ad.setView(lv);
        // The dialog is shown before the task starts, so the "processing" message stays visible
        // while the page is fetched.
        ad.show();

        /* Запускаем парсинг HTML кода */
        task.execute(url);
    }

    /* Воспроизведение через Youtube */
    private static void PlayYoutube(Context ctx, String url) {
        // No package is set, so any app that handles the link may take it. The extra asks the
        // receiving app to open it full screen.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra("force_fullscreen", true);
        ctx.startActivity(intent);
    }

    public static String buildDefaultUdpProxy(String url) {
        /* Проверка - является ли url udp:// */
        if (url.startsWith("udp://")) {
            /* Получаем параметры сервера UDP по-умолчанию */
            SQLiteDatabase db_collect = LazyIPTVApplication.getInstance().GetDBHelperData().database;
            String sql = "SELECT ip,port FROM udp WHERE use_default=1";
            Cursor cursor = db_collect.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                String ip = cursor.getString(0);
                String port = cursor.getString(1);

                String url_udp = url.replace("udp://", "").replace("@", "");
                url = "http://" + ip + ":" + port + "/udp/" + url_udp;
            }
            cursor.close();
        }
        return url;
    }

    /**
     * Проверка - есть ли разрешение на рисование поверх окон у приложения.
     * Для версий Android < 6.0 считается - что разрешение всегда есть.
     */
    public static boolean hasPermissionOverlay(Context ctx) {
        /* Для версии андроид >= 6.0 проверяем разрешение */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Below Android 6.0 the method returns true without checking anything.
            return android.provider.Settings.canDrawOverlays(ctx);
        }
        return true;
    }

    /**
     * Проверка, является ли указанный URL AceStream источником
     *
     * @param url - исходный url проигрываемого потока
     */
    public static boolean isAceStream(String url) {
        /* Если явно указаны приставки acestream или url не содержат протокола */
        return !(url.contains(":")) || url.toLowerCase().startsWith("acestream");
    }
}
