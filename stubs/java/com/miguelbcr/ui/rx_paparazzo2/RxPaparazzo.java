/*
 * Replacement for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2): picks one image for a fragment,
 * from the gallery (ACTION_GET_CONTENT, image/*) or from the camera (ACTION_IMAGE_CAPTURE writing to
 * a cache file through PaparazzoFileProvider, asking for the CAMERA permission first when the app
 * declares it), and emits one Response with the image copied to a file in the cache dir.
 */
package com.miguelbcr.ui.rx_paparazzo2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miguelbcr.ui.rx_paparazzo2.entities.FileData;
import com.miguelbcr.ui.rx_paparazzo2.entities.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RxPaparazzo {
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();
    private static Application application;

    private RxPaparazzo() {
    }

    public static void register(Application application) {
        RxPaparazzo.application = application;
    }

    public static <T extends Fragment> SingleSelectionBuilder<T> single(T fragment) {
        return new SingleSelectionBuilder<>(fragment);
    }

    /**
     * Only the image source can be chosen here; RxPaparazzo's builder also offers cropping,
     * resizing and picking any file (usingFiles), which this stub leaves out.
     */
    public static final class SingleSelectionBuilder<T extends Fragment> {
        private final T fragment;

        SingleSelectionBuilder(T fragment) {
            this.fragment = fragment;
        }

        public Observable<Response<T, FileData>> usingGallery() {
            return pick(false);
        }

        public Observable<Response<T, FileData>> usingCamera() {
            return pick(true);
        }

        /**
         * Runs on the main thread whatever scheduler the caller subscribes on.
         */
        private Observable<Response<T, FileData>> pick(boolean camera) {
            return Observable.<Response<T, FileData>>create(emitter -> {
                FragmentActivity activity = fragment.requireActivity();
                if (!camera) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                    startPick(activity, intent, null, emitter);
                } else if (needsCameraPermission(activity)) {
                    launch(activity, new ActivityResultContracts.RequestPermission(), Manifest.permission.CAMERA,
                            granted -> {
                                if (granted) startCamera(activity, emitter);
                                else answer(emitter, Activity.RESULT_CANCELED, null);
                            });
                } else {
                    startCamera(activity, emitter);
                }
            }).subscribeOn(AndroidSchedulers.mainThread());
        }

        private void startCamera(FragmentActivity activity, ObservableEmitter<Response<T, FileData>> emitter) {
            File photo = newFile("jpg");
            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".paparazzo", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startPick(activity, intent, photo, emitter);
        }

        /**
         * The answer's data Uri is copied to a cache file; with none, the camera's output file is
         * the answer when something was written to it.
         */
        private void startPick(FragmentActivity activity, Intent intent, File output,
                               ObservableEmitter<Response<T, FileData>> emitter) {
            launch(activity, new ActivityResultContracts.StartActivityForResult(), intent, result -> {
                File file = null;
                try {
                    boolean ok = result.getResultCode() == Activity.RESULT_OK;
                    Uri data = result.getData() != null ? result.getData().getData() : null;
                    if (ok && data != null) file = copy(activity, data);
                    else if (ok && output != null && output.length() > 0) file = output;
                } catch (IOException e) {
                    emitter.onError(e);
                    return;
                } finally {
                    if (output != null && file != output) output.delete();
                }
                answer(emitter, result.getResultCode(), file);
            });
        }

        private void answer(ObservableEmitter<Response<T, FileData>> emitter, int resultCode, File file) {
            emitter.onNext(new Response<>(fragment, file == null ? null : new FileData(file), resultCode));
            emitter.onComplete();
        }
    }

    private static boolean needsCameraPermission(Context context) throws PackageManager.NameNotFoundException {
        String[] declared = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        return declared != null && Arrays.asList(declared).contains(Manifest.permission.CAMERA)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
    }

    private static File copy(Context context, Uri source) throws IOException {
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.getContentResolver().getType(source));
        File file = newFile(extension != null ? extension : "jpg");
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new FileNotFoundException(source.toString());
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
        }
        return file;
    }

    private static File newFile(String extension) {
        File dir = new File(application.getCacheDir(), "paparazzo");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + NEXT_KEY.getAndIncrement() + "." + extension);
    }

    /**
     * Starts a contract through the activity's result registry; the callback runs once, then the
     * registration is dropped.
     */
    private static <I, O> void launch(FragmentActivity activity, ActivityResultContract<I, O> contract, I input,
                                      ActivityResultCallback<O> callback) {
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "rx_paparazzo#" + NEXT_KEY.getAndIncrement(), contract, result -> {
                    launcher[0].unregister();
                    callback.onActivityResult(result);
                });
        launcher[0].launch(input);
    }
}
