package net.r401.yaruorss.article.UserAgent.worker;

import android.content.Context;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import net.r401.android.UserAgent.worker.Publisher;
import net.r401.android.common.LocalBroadCast;
import net.r401.yaruorss.article.model.ArticleData;

public class YaruoPublisher extends Publisher{

    public final LocalBroadCast broadcaster;
    public boolean splitPages;
    public final ArticleData article2;

    public YaruoPublisher(Context ctx){
        super();
        broadcaster = new LocalBroadCast(ctx);
        splitPages = true;
        article2 = new ArticleData();
    }

    @Override
    public final void publish(String article) {

        if (splitPages) {
            // An empty article yields no lines, so the loop is skipped and one empty page is added
            // below; split with limit 0 also drops trailing empty lines.
            String[] split    = article.isEmpty() ? new String[0] : article.split("\n",0);
            StringBuilder sb  = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            Boolean minus2ch  = false;
            Matcher m;
            int c = 0;
            Pattern empty   = Pattern.compile("^[ ]*$|20[0-9][0-9]/[01][0-9]/[0-3][0-9]");

            for (int i=0; i < split.length; i++) {
                String temp = split[i].toString();
                m = empty.matcher(temp);
                c += 1;

                if (c > 970 && (split[i].length() < 2 || m.matches())) {
                    minus2ch = true;
                }

                if (minus2ch) { sb2.append(split[i]); sb2.append("\n"); }
                else          { sb.append (split[i]); sb.append ("\n"); }

                if (c > 1000 && (split[i].length() < 2 || m.matches())) {
                    if (sb.length() > 0) {
                        sb.append(sb2);
                        broadcaster.sendStatus(101);
                        String tmp = sb.toString();
                        this.article2.items.add(tmp);
                        if (this.article2.count==0) this.article2.count = 1;
                        sb.delete(0, sb.length());
                        sb.append(sb2);
                        sb2.delete(0, sb2.length());
                        minus2ch = false;
                        c = 0;
                    }
                }
            }
            // Whatever is left, including any pending tail, becomes the last page.
            String tmp = sb.append(sb2).toString();
            this.article2.items.add(tmp);
            if (this.article2.count==0) this.article2.count = 1;
        } else {
            this.article2.items.add(article);
            if (this.article2.count==0) this.article2.count = 1;
        }
    }

}
